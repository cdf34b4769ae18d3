/*
 * Runs the mini-games for screen ids 15 to 29 except 17, which MiniGames runs, and holds their
 * shared static state: grid, level, menu, unit, map, save and text data.
 * Alongside it sit helpers for level-table interpolation, clipped rectangle fills, slot and text
 * drawing, random index picks, cell checks on the filledCells grid and colour-tagged strings.
 * Drawing helpers go through GameConfig's shared graphics and sprites, and the random helpers draw
 * from GameConfig.random rather than the local Random. interpolateByte, interpolateShort and
 * interpolateInt each find the bracketing pair of levels and then hand the arithmetic to
 * interpolateLong. isSafeCell and allColumnsOccupied read filledCells, which must be allocated
 * first, and checkedColumnCount bounds how much of it allColumnsOccupied scans.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Painter
{

    public static String pathSeparator = "/";
    static long tickCount = 0L;
    static byte[] resourceBuffer;
    static int resourceOffset;
    static int loadStep = 0;
    static String statusText = "";
    static long lastTime = 0L;
    static int cellColumn;
    static int cellRow;
    /**
     * Number of first-index entries of filledCells that allColumnsOccupied checks, so it must not
     * exceed filledCells.length. Nothing assigns it, so it stays 0 and allColumnsOccupied always
     * returns true.
     */
    static int checkedColumnCount;
    static int[] colorCounts;
    /**
     * The ladder game's rungs grid, indexed [column][row] by isSafeCell and allColumnsOccupied;
     * isSafeCell needs at least eight columns and every column needs 30 rows.
     */
    static boolean[][] filledCells;
    static int[] cellValues;
    static int[] cellColors;
    static int[] cellTypes;
    static int[] cellPositionsX;
    static int[] cellPositionsY;
    static int selectedCell;
    static int selectedRow;
    static boolean gridReady;
    static int scoreTotal = 0;
    static int scoreBonus = 0;
    static int cursorX;
    static int cursorY;
    static int cursorTargetX;
    static int cursorTargetY;
    static byte[] tileData;
    static byte[] tileFlags;
    static byte[] tileColors;
    static byte[] tileStates;
    static boolean tilesDirty;
    static String titleText;
    static byte[] levelBytes;
    static byte[] levelHeader;
    static byte[] levelObjects;
    static byte[] levelEnemies;
    static byte[] levelItems;
    static int levelIndex = 0;
    static int[][] pathPoints;
    static int[] pathLengths;
    static int pathCount;
    static int pathStep;
    static int[][] spawnPoints;
    static int spawnCount;
    static int spawnTimer;
    static int waveIndex = 0;
    static byte[][] patternData;
    static int[][] patternOffsets;
    static int[] patternX;
    static int[] patternY;
    static int[] patternTimes;
    /**
     * Three groups of pairs; in the first group the product of each pair rises step by step: 2, 3,
     * 4, 5, 6, 8, 9, 10, 12, 14, 15, 16, 18, 20.
     */
    static final int[][][] gridLayouts = {{{2, 1}, {3, 1}, {2, 2}, {5, 1}, {3, 2}, {4, 2}, {3, 3}, {5, 2}, {4, 3}, {7, 2}, {5, 3},
            {4, 4}, {9, 2}, {10, 2}}, {{2, 1}, {4, 1}, {8, 1}, {16, 1}}, {{4, 1}, {16, 1}}};
    static byte[] effectFrames;
    static byte[] effectTypes;
    static byte[] effectColors;
    static byte[] effectX;
    static byte[] effectY;
    static byte[] effectTimers;
    static byte[] effectFlags;
    static final int[] baseColors = {16711680, 65280, 255, 16776960, 16711935, 16744448};
    static int[] colorTable;
    static int colorOffset;
    static int colorStep;
    static int[] highlightColors;
    static int animFrame;
    static int animTimer;
    static int animSpeed;
    static int animLength;
    static int scrollX;
    static int scrollY;
    static int scrollSpeedX;
    static int scrollSpeedY;
    static byte gameMode;
    static byte stageNumber;
    static byte subStage;
    static byte[] stageTargets;
    static byte[] stageLimits;
    static byte[] stageRewards;
    static byte[] stageLevels;
    static byte[] stageFlags;
    static int unlockedCount;
    static int[] bestScores;
    static int[] bestTimes;
    static int[] starCounts;
    static boolean[] stageUnlocked;
    static int[] stageOrder;
    static int menuIndex;
    static int menuOffset;
    static boolean menuOpen;
    static int menuItemCount;
    static int menuTimer;
    static int menuScroll;
    static int menuTarget;
    static int menuState;
    static int menuSelection = 0;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int volume;
    static byte[] settingsData;
    static byte[] itemTypes;
    static byte[] itemCounts;
    static byte[] itemPrices;
    static byte[] itemLevels;
    static byte[] itemSlots;
    static byte[] itemFlags;
    static byte[] itemIcons;
    static byte[] itemColors;
    static String inputText = "";
    static boolean inputActive;
    static int[] listX;
    static int[] listY;
    static int[] listWidths;
    static int[] listHeights;
    static int[] listValues;
    static int[] listColors;
    static int[] listIcons;
    static String[] listLabels;
    static int listCount;
    static int[] queueValues;
    static int[] queueTimes;
    static int[] queueTypes;
    static int queueHead;
    static int queueTail;
    static int queueSize;
    static int[] factors;
    static int factorCount;
    /**
     * All 46 primes below 200 in ascending order.
     */
    static final short[] primes = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83,
            89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197,
            199};
    /**
     * Separate from GameConfig.random, which the shuffling and cell-picking helpers below draw from
     * instead.
     */
    static Random random = new Random();
    static int stepCount = 20;
    static int stepSize = 10;
    static int percentLimit = 80;
    static int memoryLimit = 4194304;
    static int retryCount = 10;
    static int lastResult = -1;
    static byte[] questionTypes;
    static byte[] questionLevels;
    static byte[] answerTypes;
    static byte[] answerLevels;
    static int[] questionValues;
    static short[] operandsA;
    static short[] operandsB;
    static short[] answerOptions;
    static short[] answerResults;
    static int pickedAnswer;
    static boolean answerLocked;
    static int answerCount;
    static int hintTarget;
    static int hintCount;
    static int currentSlot;
    static int slotCount;
    static int[] unitX;
    static int[] unitY;
    static int[] unitTargetX;
    static int[] unitTargetY;
    static int[] unitSpeed;
    static int[] unitHealth;
    static int[] unitType;
    static int[] unitState;
    static int[] unitTimer;
    static int[] unitFrame;
    static boolean[] unitActive;
    static int[] unitOwner;
    static boolean[] unitVisible;
    static byte[] mapTiles;
    static byte[] mapLayer;
    static byte[] mapFlags;
    static byte[] mapCollision;
    static byte[] mapObjects;
    static byte[] mapItems;
    static byte[] mapEnemies;
    static byte[] mapTriggers;
    static byte[] mapDoors;
    static byte[] mapKeys;
    static byte[] mapExits;
    static byte[] mapSpawns;
    static byte[] mapDecor;
    static int mapWidth;
    static int mapHeight;
    static int mapLayerCount;
    static String mapName;
    static int[] mapOffsets;
    static String mapTitle;
    static int messageIndex;
    static int messageDelay;
    static boolean messageShown;
    static byte[] soundData;
    static byte[] soundLengths;
    static byte[] soundFlags;
    static short[] soundIndices;
    static int playerX;
    static int playerY;
    static int playerSpeed;
    static int playerLives;
    static int playerScore;
    static int playerLevel;
    static int playerHealth;
    static int playerEnergy;
    static int playerState;
    static int playerFrame;
    static long startTime;
    static long elapsedTime;
    static int[][] highScores;
    static String playerName;
    static String lastMessage;
    static boolean paused;
    static boolean gameOver;
    static long pauseTime;
    static int initialLives;
    static int maxBombs;
    static int maxShields;
    static int maxWeapons;
    static int bonusMultiplier;
    static int bonusInterval;
    static int maxEnemies;
    static byte[] enemyTypes;
    static byte[] enemyHealth;
    static byte[] enemySpeed;
    static byte[] enemyPatterns;
    static byte[] enemyScores;
    static short[] enemyX;
    static short[] enemyY;
    static byte[] enemyStates;
    static byte[][] waveTypes;
    static byte[][] waveCounts;
    static byte[][] waveDelays;
    static int waveCount;
    static int[][] waveSchedule;
    static String[] waveNames;
    static int activeWave;
    static int waveMultiplier;
    static int bossX;
    static int bossY;
    static int bossHealth;
    static int bossState;
    static boolean[] achievementsUnlocked;
    static boolean[] achievementsShown;
    static boolean[] achievementsNew;
    static int achievementCount;
    static int achievementIndex;
    static int[] achievementValues;
    static int[] achievementTargets;
    static int[][] achievementTable;
    static int[] achievementIcons;
    static int achievementTimer;
    static int achievementState;
    static long sessionStart;
    static long sessionTime;
    static byte[] saveData;
    static byte[] saveBackup;
    static byte[] saveHeader;
    static byte[] saveChecksum;
    static int saveVersion;
    static int saveSlot;
    static int saveSize;
    static int saveOffset;
    static int saveState;
    static boolean saveDirty;
    static int loadProgress;
    static int loadTotal;
    static boolean loadComplete;
    static int randomSeedA;
    static int randomSeedB;
    static int tutorialStep;
    static int tutorialTimer;
    static int tutorialPage;
    static int tutorialCount;
    static byte[] textBuffer;
    static byte[] textWidths;
    static byte[] textHeights;
    static byte[] textColors;
    static byte[] textStyles;
    static byte[] textOffsets;
    static byte[] textFlags;
    static int textLength;
    static String[][] textPages;
    static String[] textLines;
    static int[] lineWidths;
    static int[] lineOffsets;
    static int lineCount;
    static boolean textScrolling;
    static boolean textFinished;
    static int textScroll;
    static int textSpeed;
    static int textTimer;
    static byte[] particleX;
    static byte[] particleY;
    static byte[] particleLife;
    static int particleCount;
    static int[][] particleData;
    static int particleIndex;
    static int[] particleColors;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int shakePower;
    static byte[] comboTypes;
    static byte[] comboLevels;
    static int[] comboValues;
    static byte[] comboFlags;
    static int comboCount;
    static int comboTimer;
    static int comboMax;
    static String infoText;
    static String[] infoLines;
    static int infoIndex;
    static int infoCount;
    static byte[] imageData;
    static byte[] imageWidths;
    static byte[] imageHeights;
    static byte[] imageFrames;
    static byte[] imageOffsets;
    static byte[] imageFlags;
    static byte[] imagePalettes;
    static byte[] imageMasks;
    static byte[] imageTypes;
    static byte[] imageIds;
    static int centerX;
    static int centerY;
    static int targetRadius;
    static int targetY;
    static int radius;
    static int fixedOne;
    static int angleStep;
    static int rotation;
    static int rotationSpeed;
    static int zoom;
    static int zoomStep;
    static int zoomTarget;
    static int[][] vertices;
    static int centerOriginX;
    static int centerOriginY;
    static int pointCount;
    static int lineThickness;
    static int frameLeft;
    static int frameTop;
    static int frameRight;
    static int frameBottom;
    static int[][] frameCorners;
    static int[][] touchPoints;
    static boolean touchDown;
    static boolean touchMoved;
    static boolean touchReleased;
    static int touchX;
    static int touchY;
    static int touchTime;
    static int keyPressed;
    static int keyRepeat;
    static boolean firstRun;
    public static int configValue;
    static int cacheCount;
    static Object[] cacheObjects;
    static int[] cacheKeys;
    static long[] cacheTimes;
    static GameObject currentItem;
    static int currentItemId;
    static GameObject previousItem;
    static int previousItemId;
    static GameObject nextItem;
    static int nextItemId;
    static int counterBase;
    static int fpsCount;
    static int frameTime;
    static int updateCount;
    static int drawCount;
    static int eventCount;
    static int keyCount;
    static int soundCount;
    static int loopCount;
    static int loopState;
    static int loopDelay;
    static int loopSpeed;

    static {
        int[] sizes = {36, 48};
        int[] halfSizes = {18, 24};
        // Target path buffers get fixed sizes here: 180 frames in pathFrames and nine target slots
        // each in pathStarts and pathEnds.
        pathFrames = new short[180];
        pathStarts = new short[9];
        pathEnds = new short[9];
        pickedAnswer = -1;
        answerLocked = false;
        answerCount = 0;
        hintTarget = -1;
        // Sixteen entries covering 0 to 17 except 3 and 5; the first nine run in order, the rest
        // are mixed.
        valueFrames = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0};
        // Group 0 covers indices 0 to 8 and group 1 covers 9 to 13.
        pieceShapes = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 11, 12, 13}};
        colorPalettes = new int[]{0, 1, 2, 3};
        mapWidth = 0;
        mapHeight = 0;
        mapLayerCount = 0;
        messageIndex = 0;
        messageDelay = 20;
        messageShown = false;
        playerName = "";
        lastMessage = "";
        initialLives = 2;
        maxBombs = 3;
        maxShields = 3;
        maxWeapons = 4;
        bonusMultiplier = 2;
        bonusInterval = 500;
        maxEnemies = 8;
        activeWave = 0;
        waveMultiplier = 1;
        saveState = 0;
        // Both seeds are drawn once during class initialisation, before any static method of this
        // class can run.
        randomSeedA = randomRange(41, 100);
        randomSeedB = randomRange(9412, 10000);
        textLength = 0;
        particleCount = 0;
        comboCount = 0;
        centerX = 120;
        centerY = 150;
        radius = 60;
        // The origin copies the centre by value, so later changes to centerX or centerY do not
        // move it.
        centerOriginX = centerX;
        centerOriginY = centerY;
        lineThickness = 2;
        rotationMatrix = new int[2][2];
        keyPressed = 0;
        keyRepeat = 1;
        firstRun = true;
        // The 16.16 fixed-point one, used as unit scale and quarter-turn magnitude by setRotation
        // and added to the pentagon vertices by the polygon builders.
        fixedOne = intToFixed(1);
        int[] angleSteps = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
        int[] angleOffsets = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113,
                590539, 635965, 681391, 726817};
        menuLabels = new Object[10];
        menuKinds = new int[10];
        menuValuesPacked = new long[10];
        fpsCount = 0;
        frameCount = 0;
        frameTime = 0;
        updateCount = 0;
        drawCount = 0;
        eventCount = 0;
        keyCount = 0;
        soundCount = 0;
        loopCount = 0;
        loopDelay = 0;
        loopSpeed = 1;
    }

    /**
     * Maps toFind from the range [inMin, inMax] linearly onto [outMin, outMax].
     */
	static final long interpolateLong(long toFind, long inMin, long inMax, long outMin, long outMax)
	{
        long lowerBound, upperBound;

        long low  = 0, high = 0, swap  = 0;


        lowerBound = inMin;

	    upperBound = inMax;

	    // The swap only orders the bounds for the range check below; the return formula still uses
	    // inMin and inMax as passed, so a reversed input range also maps correctly. Example:
	    // toFind 5, in [10,0], out [0,100] gives 0 + (5-10)*100/(0-10) = 50.
	    if (lowerBound > upperBound) {
	    	swap = lowerBound;
	    	lowerBound = upperBound;
	    	upperBound = swap;
	    }

	    // A value outside the range, or an input range of zero width, throws instead of dividing
	    // by zero; the message shows the arguments as given, before the swap.
	    if (toFind < lowerBound || toFind > upperBound || lowerBound == upperBound)
	    {
	    	throw new RuntimeException(new StringBuffer()
	    	.append("Invalid Arguments: ")
	    	.append("Value ")
	    	.append(toFind).append(" in [")
	    	.append(inMin).append(",")
	    	.append(inMax).append("], to [")
	    	.append(outMin).append(",")
			.append(outMax).append("]")
			.toString());
		}

		// The code multiplies before it divides to keep precision, and the long division truncates
		// toward zero. Example: toFind 5 in [0,10] mapped onto [100,200] gives 100 + 5*100/10 =
		// 150.
		return (outMin + ((toFind - inMin) *  (outMax - outMin) / (inMax - inMin) ));
	}


	/**
	 * Same lookup as interpolateShort, for byte values. inLevels must ascend and match
	 * toInterpolate in length. The result always lies between two neighbouring byte entries, so
	 * the cast back to byte keeps it intact.
	 */
	static final byte interpolateByte(final byte toFind, final byte[] inLevels, final byte[] toInterpolate)
	{
        long low, high, toReturn = 0;

        int  j = 0;


        // Mismatched lengths throw before any lookup is attempted.
        if (inLevels.length != toInterpolate.length) {
    		throw new RuntimeException("Invalid Arguments");
    	}

    	// Values below the first level throw; an empty inLevels fails here with an index exception
    	// instead.
    	if (toFind < inLevels[0]) {
    		throw new RuntimeException(new StringBuffer()
    		.append("First Level lower than specified level: ")
    		.append(inLevels[0]).append(" < ")
    		.append(toFind)
    		.toString());
    	}

    	while (j < inLevels.length && inLevels[j] <= toFind) j++;

    	// The scan stops at the first level greater than toFind, so j-1 is the lower bracketing
    	// level. When no level exceeds toFind, j equals the length and the last value comes back
    	// unchanged.
    	if (j == inLevels.length) {
    		return (toInterpolate[j - 1]);
    	}

    	// Example: levels {0,10,20}, values {0,50,100}, toFind 15. j stops at 2, so 15 maps from
    	// [10,20] onto [50,100], giving 75. A toFind equal to a level sits at the lower end and
    	// yields exactly that level's value.
    	low = (long) inLevels[j-1];
    	high = (long) inLevels[j];
    	toReturn = (long) toInterpolate[j-1];


		// Because inLevels[j-1] <= toFind < inLevels[j], the range handed to interpolateLong is
		// never empty and always contains toFind, so its exception cannot fire from this call.
		return (byte)(toReturn = interpolateLong(toFind, low, high, toReturn, (long) toInterpolate[j]));
	}

    /**
     * Looks up the value for toFind between the given levels, interpolating linearly
     * between neighbouring entries; above the last level the last value is used.
     */
	static final short interpolateShort(final byte toFind, final byte[] inLevels, final short[] toInterpolate)
	{
        long low, high, toReturn = 0;

        int  j = 0;


        // The same preconditions as interpolateByte apply: equal lengths, ascending levels and a
        // toFind no lower than the first level.
        if (inLevels.length != toInterpolate.length) {
    		throw new RuntimeException("Invalid Arguments");
    	}

    	if (toFind < inLevels[0]) {
    		throw new RuntimeException(new StringBuffer()
    		.append("First Level lower than specified level: ")
    		.append(inLevels[0]).append(" < ")
    		.append(toFind)
    		.toString());
    	}

    	while (j < inLevels.length && inLevels[j] <= toFind) j++;

    	// At or above the last level, the last short value is returned without interpolating.
    	if (j == inLevels.length) {
    		return (toInterpolate[j - 1]);
    	}

    	low = (long) inLevels[j-1];
    	high = (long) inLevels[j];
    	toReturn = (long) toInterpolate[j-1];

		// The interpolated value stays between two short entries, so the narrowing cast cannot
		// wrap.
		return (short)(toReturn = interpolateLong(toFind, low, high, toReturn, (long) toInterpolate[j]));
	}


	/**
	 * Int-valued counterpart of interpolateShort, with the same bracketing scan and the same
	 * exceptions. Levels stay bytes, so only the values widen to int.
	 */
	static final int interpolateInt(final byte toFind, final byte[] inLevels, final int[] toInterpolate)
	{
        long low, high, toReturn = 0;

        int  j = 0;


        if (inLevels.length != toInterpolate.length) {
    		throw new RuntimeException("Invalid Arguments");
    	}

    	if (toFind < inLevels[0]) {
    		throw new RuntimeException(new StringBuffer()
    		.append("First Level lower than specified level: ")
    		.append(inLevels[0]).append(" < ")
    		.append(toFind)
    		.toString());
    	}

    	while (j < inLevels.length && inLevels[j] <= toFind) j++;

    	// Above the last level, the final int is returned as is.
    	if (j == inLevels.length) {
    		return (toInterpolate[j - 1]);
    	}

    	low = (long) inLevels[j-1];
    	high = (long) inLevels[j];
    	toReturn = (long) toInterpolate[j-1];

		// The long result lies between two int entries, so the cast back to int keeps it.
		return (int)(toReturn = interpolateLong(toFind, low, high, toReturn, (long)toInterpolate[j]));

	}

    /**
     * Paints one slot of fixed height 41 at (x, y). highlighted overrides alternate when choosing
     * the fill colour. Otherwise alternate picks the entry six places after
     * GameConfig.world in GameConfig.bgColors.
     */
    public static final void drawSlot(final int x, final int y, final int width, final boolean alternate, final boolean highlighted, final boolean border)
    {
        GameConfig.graphics.setColor(highlighted ? 7765136 : GameConfig.bgColors[alternate ? GameConfig.world + 6 : GameConfig.world]);
		GameConfig.graphics.fillRect(x, y, width, 41);

 		// The frame is drawn after the fill, so it sits on top of it at the same size.
 		if (border) {
        	GameConfig.drawBlinkBox(x, y, width, 41, 2, 15658734);
        }
    }

	/**
	 * Returns count distinct values from [start, limit) in random order,
	 * or null if the range holds fewer than count values.
	 */
    static final int[] shuffledIndices(final int start, final int limit, final int count)
    {
        int[]  candidates, sortKeys, picked;
        int j, temp;
    	int i = 0;
		int k = 0;

        // Room is checked before anything is allocated; a count of 0 with a non-empty range yields
        // an empty array.
        if ((limit - start) < count) return null;
        candidates = new int[limit - start];
        sortKeys = new int[limit - start];

    	// Each candidate gets a random key from 0 to 999. Equal keys keep their relative order,
    	// because only a strictly greater key triggers a swap.
    	for (i = start; i < limit; i++) {
			candidates[k] = i;
			sortKeys[k] = ((GameConfig.random.nextInt() & 0x7fffffff) % 1000)+0;
			k++;
		}

        // sort by the random keys, restarting the scan after every swap
        for (j = 0; j < candidates.length - 1; j++)
          if ( sortKeys[j] > sortKeys[j+1] ) {
			  temp = candidates[j];
			  candidates[j] = candidates[j+1]; candidates[j+1] = temp;

			  temp = sortKeys[j];
			  sortKeys[j] = sortKeys[j+1]; sortKeys[j+1] = temp;
			  // Setting j to -1 makes the loop increment bring it back to 0, so the scan restarts
			  // from the front. Sorting ends only after a full pass with no swaps.
			  j = -1;
		  }

        // The first count entries of the sorted list form the random pick. Example: start 3, limit
        // 6, count 2 with keys {700, 120, 450} sorts to {4, 5, 3} and returns {4, 5}.
        picked = new int[count];
        for (k = 0; k < picked.length; k++) {
        	picked[k] = candidates[k];
        }
    	return picked;
    }

    /**
     * Fills a rectangle clipped to the 240x320 screen, restoring the previous colour.
     */
    static final void fillClippedRect(final Graphics graphics, final int color, final int x, final int y, final int w, final int h, final int reserved)
    {
        int tempX, tempY, tempW, tempH;
        // The earlier colour is read from GameConfig.graphics and written back to graphics at the
        // end. The caller's colour therefore survives when both refer to the same context.
        int currentShade = GameConfig.graphics.getColor();
        graphics.setColor(color);
        tempX = x; tempY = y;
        tempH = h; tempW = w;


		// Left or top overhang is cut from the size. Example: x -10, w 50 becomes x 0, w 40.
		if (tempX < 0) {
			tempW += tempX;
    		tempX = 0;
    	}
    	if (tempY < 0) {
			tempH += tempY;
    		tempY = 0;
    	}
        // Right or bottom overhang is trimmed so the fill ends at 240 or 320. Example: x 220, w 40
        // sums to 260, so w drops by 20 to 20. A rectangle wholly off screen ends with a
        // non-positive width or height, and fillRect then draws nothing.
        if (tempX + tempW >= 240) {
        	tempW -= -240 + tempX + tempW;
        }
        if (tempY + tempH >= 320) {
        	tempH -= -320 + tempY + tempH;
        }

        graphics.fillRect(tempX, tempY, tempW, tempH);
        graphics.setColor(currentShade);
    }

    /**
     * Same as fillClippedRect; the flag is not used.
     */
    static final void fillClippedRectFlagged(final Graphics graphics, final int color, final int x, final int y, final int w, final int h, final boolean flag)
    {
        int tempX, tempY, tempW, tempH;
        int currentShade = GameConfig.graphics.getColor();
        graphics.setColor(color);
        tempX = x; tempY = y;
        tempH = h; tempW = w;

		// Clipping here matches fillClippedRect step for step, so any change to one must be copied
		// to the other to keep them in line.
		if (tempX < 0) {
			tempW += tempX;
    		tempX = 0;
    	}
    	if (tempY < 0) {
			tempH += tempY;
    		tempY = 0;
    	}
        if (tempX + tempW >= 240) {
        	tempW -= -240 + tempX + tempW;
        }
        if (tempY + tempH >= 320) {
        	tempH -= -320 + tempY + tempH;
        }

        graphics.fillRect(tempX, tempY, tempW, tempH);
        graphics.setColor(currentShade);
    }


    /**
     * Draws wrapped text centred on the screen at the given y; xStart is not used.
     */
    static final void drawTextAt(final String s, final int yStart, final int xStart)
    {
        int yOff = 0;
		// A null string draws nothing and leaves the palette as it was. Otherwise palette 6 is set
		// on the shared first sprite before drawing and is not reset afterwards.
		if (s != null) {
            GameConfig.fonts[0].setPalette(6);
            GameConfig.fonts[0].drawWrapped(GameConfig.graphics, s, 120, yStart + yOff, 216, 320, 3, true);
		}
    }

    static final void drawTextDefault(final String s, final int yStart)
    {
		// The 32 passed as xStart has no effect, because drawTextAt ignores that argument.
		drawTextAt(s, yStart, 32);
    }

    /**
     * A cell is safe if it is not on the first or last row and none of its
     * neighbours is filled; a safe cell on the step is then picked with about 50% chance.
     */
    static final boolean isSafeCell(final int x, final int y, int spacing)
    {
		// For even x the step shrinks: spacing 4 becomes 3 and spacing 6 becomes 4. For odd x
		// spacing is used as given, and a spacing of 0 there makes y % spacing below throw
		// ArithmeticException.
		if (x % 2 == 0)	spacing = spacing / 2 + 1;

		// Only rows 1 to 28 qualify, so y-1 and y+1 stay inside the 30 rows of filledCells[x]. The
		// y > 0 and y < 30 tests inside this branch therefore always hold.
		if (y != 0 && y < 29) {
			if (y > 0 && filledCells[x][y-1]) {
				return false;
			}
			if (y < 30 && filledCells[x][y+1]) {
				return false;
			}
	        // Columns run from 0 to 7; an edge column skips the neighbours on its missing side.
	        if (x > 0)
	        {
		        if (filledCells[x-1][y]) {
	            	return false;
	            }
	            if ((y > 0) && filledCells[x-1][y-1]) {
	            	return false;
	            }
	            if ((y < 30) && filledCells[x-1][y+1]) {
	            	return false;
	            }
	        }
	        if (x < 7)
	        {
	        	if (filledCells[x+1][y]) {
	            	return false;
	            }
	            if ((y > 0) && filledCells[x+1][y-1]) {
	            	return false;
	            }
	            if ((y < 30) && filledCells[x+1][y+1]) {
	            	return false;
	            }
	        }

	        // The draw gives 0 to 100 and only 51 to 100 pass, 50 of 101 values, so a free cell
	        // whose y is a multiple of spacing is accepted about 49.5% of the time. Example: x 3,
	        // spacing 4, y 8 can pass, while y 6 never does.
	        if ((y % spacing == 0) && (((GameConfig.random.nextInt() & 0x7fffffff) % 101)+0 > 50)) {
	            return true;
	        }

	        return false;
		}
        return false;
    }

    /**
     * Returns true if each of the first checkedColumnCount columns holds at least one filled cell.
     */
    static final boolean allColumnsOccupied()
    {
        boolean found = true;
    	int i, j = 0;

    	// The outer loop walks filledCells' first index up to checkedColumnCount and the inner loop
    	// its 30 second-index entries. The first index with no true entry returns false at once.
    	// When checkedColumnCount is 0 the loop never runs and the result is true.
    	for (i = 0; i < checkedColumnCount; i++)
        {
        	found = false;
            for (j = 0; j < 30; j++) //30 = cell rows
        	{
            	if (filledCells[i][j]) {
                	found = true;
                    break;
                }
            }

            if (!found) {
            	return found;
            }
        }
		return found;

    }

    /**
     * Builds a colour-tagged string from one of the predefined texts.
     */
    static final String buildTagString(int tag)
    {
        int textIndex = -1;
		int colorCode = -1;

        // Each known tag picks a string index and a code. Any other tag leaves i at -1, so
        // GameConfig.text[-1] below throws ArrayIndexOutOfBoundsException.
        switch (tag) {
        	case 0: textIndex = 249; colorCode = 12; break;
        	case 1:	textIndex = 248; colorCode = 10; break;
        	case 2: textIndex = 252; colorCode = 4; break;
        	default: break;
        }

		// The code is written in hex after a caret and the text is closed with ^6. Example: tag 0
		// gives "^c" + text[249] + "^6", and tag 1 gives "^a" + text[248] + "^6".
		return new StringBuffer()
				 .append("^").append(Integer.toHexString(colorCode))
			    .append(GameConfig.text[textIndex])
			    .append("^").append(Integer.toHexString(6))
			    .toString();
    }

/**
 * Runs two mini-game screens, each driven by a phase argument: 0 allocates state and loads
 * per-level byte tables from levels.dat, 1 advances a state machine held in GameConfig.nextState
 * (copied into GameConfig.currentState each update), 2 draws the current state, and 3 releases the
 * arrays. ladderGame is the ladder game: buildLevel lays out columns, rungs and a path for piece 0,
 * the player picks a column, and the piece then walks the path to decide win or loss.
 * symbolEquationGame is a sequence puzzle: generateAnswers builds rows of four symbol codes joined
 * by operator codes, hides one row, and offers choices of which exactly one matches. All state lives in static fields
 * shared between phases, so phase 0 must run before phases 1 and 2.
 */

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
	public static final void ladderGame(int phase) {
		if (phase == 0) {
			GameConfig.flags = new int[9];

			frameCount = 0L;
			GameConfig.startLevel();
			GameConfig.flags[0] = 0;
			GameConfig.prepareCountdown(3, 0);
			GameConfig.flags[3] = 3999;
			columnX = new int[8];
			rungs = new boolean[8][30];
			filledCells = rungs;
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
		if (phase == 1) {
			frameCount += 1L;
			// currentState is the state acted on this update; a write to nextState below takes effect on
			// the next update unless currentState is set with it.
			GameConfig.currentState = GameConfig.nextState;
			if (GameConfig.currentState != 1) {
				// The timer runs in every state except 1, and its argument is true only in state
				// 8; when it returns true the screen jumps straight to state 1 with flags[3]
				// cleared.
				if (GameConfig.updateTimer(GameConfig.currentState == 8)) {
					GameConfig.nextState = 1;
					GameConfig.currentState = 1;
					GameConfig.flags[3] = 0;
					GameConfig.setSoftKeys(-5, -5);
					GameConfig.stopTimer();
				}
				GameConfig.updateHold();
			}

			switch (GameConfig.currentState) {
			case 0: {
				if (GameConfig.anyKeyPressed()) {
					GameConfig.nextState = 3;
				}
			} break;
			case 1: {
				// flags[3] accumulates frameDelta, so after a timeout state 1 waits until it
				// reaches 1500 or a key is pressed before calling finishGame.
				GameConfig.flags[3] = (int)(GameConfig.flags[3] + GameConfig.frameDelta);
				if (GameConfig.flags[3] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
					GameConfig.finishGame();
				}
			} break;
			case 3: {
				if (GameConfig.updateIntro()) GameConfig.nextState = 4;
			} break;
			case 4: {
				// Integer arithmetic: level 50 gives 450 / 100 = 4.
				GameConfig.flags[2] = GameConfig.level * 9 / 100;
				byte columns;
				// The column count is capped at 8 because columnX and rungs hold 8 columns.
				if ((columns = interpolateByte((byte)(GameConfig.level + 1), ladderLevelKeys, ladderColumnTable)) > 8) columns = 8;
				buildLevel(columns, interpolateByte((byte)(GameConfig.level + 1), ladderLevelKeys, ladderSegmentTable), interpolateByte((byte)(GameConfig.level + 1), ladderLevelKeys, ladderDensityTable));
				GameConfig.nextState = 8;
			} break;
			case 5: {
				// Three movement steps are taken per update.
				for (int step = 0; step < 3; step++) {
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
									GameConfig.nextState = 7;
									GameConfig.advanceTurn(false);
								}
								else {
									GameConfig.sprites[0].playAnimation(5, true);
									GameConfig.nextState = 6;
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
					GameConfig.nextState = 4;
				}
			} break;
			case 8: {
				// buildLevel presets selectedIndex to the middle column.
				GameConfig.handleNavigation(0, columnCount);
				if ((GameConfig.keysDown & 0x40020) != 0) {
					// Stored 1-based; the walk starts only when it is positive.
					chosenColumn = GameConfig.selectedIndex + 1;
					if (chosenColumn > 0) {
						GameConfig.nextState = 5;
						GameConfig.sprites[0].playAnimation(0, true);
					}
				}
			}
			}
		}
		if (phase == 2) {
			GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[0]);
			GameConfig.drawTimer();

			// States 0, 1 and 3 show full-screen views; every other state draws the board.
			if (GameConfig.currentState == 3 ||
					GameConfig.currentState == 1 ||
					GameConfig.currentState == 0 && GameConfig.currentState != 6 && GameConfig.currentState != 7) {
				if (GameConfig.currentState == 1) {
					GameConfig.drawTimeUp();
				}
				else if (GameConfig.currentState == 0) {
					GameConfig.drawInstructions(false);
				}
				else {
					GameConfig.drawNumberBox(GameConfig.introTimer);
				}
			}
			else {
				drawTextAt(prompt, 245, 18 + GameConfig.fonts[0].lineSpacing + 6);
				// Piece markers are skipped while animation 5, set on a win, plays.
				if (GameConfig.sprites[0].getAnimation() != 5) {
					for (int piece = 0; piece < pieceCount; piece++) {
						GameConfig.sprites[0].drawFrame(GameConfig.graphics, 11, boardLeft + pieceX[piece] * 10 + 5, 39 + pieceRow[piece] * 6 + 3, 0, 0, 0);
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
					for (int row = 0; row < 30; row++) {
						for (int column = 0; column < columnCount; column++) {
							if (row == 0) {
								tileFrame = 0;
							}
							else {
								tileFrame = 1;
							}
							GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, tileFrame, animFrame, boardLeft + 10 * columnX[column], 39 + 6 * row, 0, 0, 0);
						}
					}
					// Rungs join column to column + 1 and are drawn only for rows below 29; frames
					// 3 and 4 cap the ends and frame 2 fills between, so with columns 3 units
					// apart each rung is four tiles.
					for (int column = 0; column < columnCount - 1; column++) {
						for (int row = 0; row < 29; row++) {
							if (rungs[column][row]) {
								for (int x = columnX[column]; x <= columnX[column + 1]; x++) {
									tileFrame = 2;
									if (x == columnX[column]) {
										tileFrame = 3;
									}
									else if (x == columnX[column + 1]) {
										tileFrame = 4;
									}
									GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, tileFrame, animFrame, boardLeft + 10 * x, 39 + 6 * row, 0, 0, 0);
								}
							}
						}
					}
				}
				for (int piece = 0; piece < pieceCount; piece++) {
					GameConfig.sprites[0].setPalette(piecePalette[piece]);
					// Pieces are drawn after the board so they overlap it; the last argument is
					// true only for piece 0, the one that walks the path.
					GameConfig.sprites[0].drawAnimated(GameConfig.graphics, 0, boardLeft + pieceX[piece] * 10 + 5, 39 + pieceRow[piece] * 6 + 3, 0, 0, 0, piece == 0);
				}
				drawMenu(false);
			}
			if (GameConfig.currentState == 6) {
				GameConfig.drawResultBox(true);
			}
			else if (GameConfig.currentState == 7) {
				GameConfig.drawResultBox(false);
			}
			if (GameConfig.currentState > 0) {
				GameConfig.drawHud();
			}
		}
		if (phase == 3) {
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

			BitmapFont.clearCache();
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
	static byte[] ladderLevelKeys;
	static byte[] ladderColumnTable;
	static byte[] ladderSegmentTable;
	static byte[] ladderDensityTable;
	static boolean winFlag;
	static String prompt;


	/**
	 * Lays out the given number of columns and split + 1 path segments for piece 0, records the
	 * path in segmentMoves with the rungs it crosses, and adds further rungs through isSafeCell;
	 * the layout is rebuilt while allColumnsOccupied rejects it.
	 */
	static final void buildLevel(int columns, int split, int density) {
		GameConfig.holdTime = 0;
		// Three pieces in subMode 1, otherwise one, never more than the column count.
		if (GameConfig.subMode == 1) pieceCount = 3;
		else pieceCount = 1;
		if (columns < pieceCount) pieceCount = columns;
		columnCount = columns;
		// Shift binds looser than subtraction, so this centres the board in 240 pixels: with 8
		// columns the width is 10 * 22 = 220 and boardLeft is (240 - 220) >> 1 = 10.
		boardLeft = 240 - 10 * (3 * (columnCount - 1) + 1) >> 1;

		configureMenu(boardLeft, 268, 22, 41, 8, 0, 65280, 3234923, 4622781, 12969983, 0, GameConfig.fonts[0], 6, GameConfig.fonts[0], 6, 2);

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
		piecePalette[0] = (GameConfig.random.nextInt() & 0x7FFFFFFF) % 3 + 0;

		if (GameConfig.subMode == 1) {
			prompt = GameConfig.replaceFirst(GameConfig.text[228], "%1", buildTagString(piecePalette[0]));
		}
		else {
			prompt = GameConfig.text[227];
		}

		int taken = 0;
		for (int piece = 0; piece < pieceCount; piece++) {
			piecePalette[piece] = (piecePalette[0] + piece) % 3;
			// Redraws until the column is not yet in the taken bitmask, so every piece starts on
			// its own column; the cap on pieceCount guarantees a free one.
			do {
				pieceColumn[piece] = (GameConfig.random.nextInt() & 0x7FFFFFFF) % (columnCount - 1 - 0 + 1) + 0;
			}
			while ((taken & (1 << pieceColumn[piece])) != 0);
			taken |= 1 << pieceColumn[piece];
			pieceX[piece] = columnX[pieceColumn[piece]];
		}
		int pathColumn = pieceColumn[0];
		int n5 = 0;
		int n6 = 0;
		int n7 = 0;
		// Rows per segment, e.g. split 2 gives 30 / 3 = 10; the last segment takes the remaining
		// rows and ends on row 29.
		int rowsPerSegment = 30 / (split + 1);
		pieceRow[0] = 0;
		for (int segment = 0; segment <= split; segment++) {
			int segmentLength = rowsPerSegment;
			int segmentTop = pieceRow[0];
			if (segment == split) {
				segmentLength = 30 - pieceRow[0];
				pieceRow[0] = 29;
			}
			else {
				pieceRow[0] += segmentLength;
			}
			int spacing;
			// spacing is the segment length divided by density + 1, at least 1, and is passed to
			// isSafeCell.
			if ((spacing = segmentLength / (density + 1)) == 0) {
				spacing = 1;
			}
			// Crosses left never from column 0 and always from the last column; otherwise it does
			// so when a value built from several nextInt draws, in 0..28, is no greater than a
			// draw in 0..29.
			final boolean crossLeft = pathColumn != 0 && ((GameConfig.random.nextInt() & 0x7FFFFFFF) % ((GameConfig.random.nextInt() & 0x7FFFFFFF) % 10 + 10 - ((GameConfig.random.nextInt() & 0x7FFFFFFF) % 10 + 0) + 1) + ((GameConfig.random.nextInt() & 0x7FFFFFFF) % 10 + 0) <= (GameConfig.random.nextInt() & 0x7FFFFFFF) % 30 + 0 || pathColumn >= columnCount - 1);
			if (crossLeft) {
				if (pathColumn <= 0) {
					throw new RuntimeException("WTF?");
				}
				// A negative length marks a left crossing; its rung, between columns pathColumn - 1
				// and pathColumn, lies on the segment's last row.
				segmentMoves[segment] = -segmentLength;
				rungs[pathColumn - 1][pieceRow[0]] = true;
				// Extra rungs go only in the rows this segment spans and only where isSafeCell
				// accepts them.
				for (int column = 0; column < pathColumn - 1; column++) {
					for (int row = segmentTop + 1; row <= pieceRow[0]; row++) {
						if (row == pieceRow[0]) {
							if (column < pathColumn - 2 && isSafeCell(column, row, spacing)) {
								rungs[column][row] = true;
							}
						}
						else if (isSafeCell(column, row, spacing)) {
							rungs[column][row] = true;
						}
					}
				}
				for (int column = pathColumn + 1; column < columnCount; column++) {
					for (int row = segmentTop + 1; row <= pieceRow[0]; row++) {
						if (isSafeCell(column, row, spacing)) {
							rungs[column][row] = true;
						}
					}
				}
				pathColumn--;
			}
			else {
				// A positive length marks a right crossing via the rung between pathColumn and
				// pathColumn + 1.
				segmentMoves[segment] = segmentLength;
				rungs[pathColumn][pieceRow[0]] = true;
				for (int column = 0; column < pathColumn - 1; column++) {
					for (int row = segmentTop + 1; row <= pieceRow[0]; row++) {
						if (isSafeCell(column, row, spacing)) {
							rungs[column][row] = true;
						}
					}
				}
				for (int column = pathColumn + 1; column < columnCount; column++) {
					for (int row = segmentTop + 1; row <= pieceRow[0]; row++) {
						if (row == pieceRow[0]) {
							if (column < columnCount - 1 && isSafeCell(column, row, spacing)) {
								rungs[column + 1][row] = true;
							}
						}
						else if (isSafeCell(column, row, spacing)) {
							rungs[column][row] = true;
						}
					}
				}
				pathColumn++;
			}
		}
		if (!allColumnsOccupied()) {
			buildLevel(columns, split, density);
		}
		// pieceRow[0] served as the running row during generation, so it is reset; the walk starts
		// with the first segment's length and keeps its sign for the first crossing.
		pieceRow[0] = 0;
		pieceX[0] = columnX[pieceColumn[0]];
		stepsLeft = Math.abs(segmentMoves[0]);
		nextDirection = ((segmentMoves[0] > 0) ? 2 : 1);
		segmentIndex = 1;
		// The cursor starts on the middle column, e.g. 5 columns gives index 2.
		GameConfig.selectedIndex = columns >> 1;
		winFlag = false;
	}

	/**
	 * A value of -1 lets the increment at the start of symbolEquationGame's next update bring stateTicks to
	 * 0 in the new state.
	 */
	static final void setEquationState(int state) {
		GameConfig.nextState = state;
		stateTicks = -1;
	}

	/**
	 * Same phase contract as ladderGame; states run 0, 2, 3, 4, 9 and after an answer 7 or 8, then
	 * back to 3.
	 */
	public static final void symbolEquationGame(int phase) {
		if (phase == 0) {
			GameConfig.flags = new int[3];
			GameConfig.startLevel();
			try {
				// Five 100-byte tables, each looked up in generateAnswers through the key table at
				// level + 1.
				sequenceLevelKeys = ResourceReader.readBytes(pathSeparator + "levels.dat", 1666, 100);
				sequenceLengthTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 1766, 100);
				minusSignTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 1866, 100);
				choiceCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 1966, 100);
				symbolSetTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 2066, 100);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}
			GameConfig.flags[0] = 0;
			GameConfig.prepareCountdown(2, 0);
			GameConfig.flags[2] = 3999;
		}
		if (phase == 1) {
			GameConfig.currentState = GameConfig.nextState;
			stateTicks++;
			if (GameConfig.currentState != 1) {
				// Here the timer argument is always true.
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
			case 0: {
				if (GameConfig.anyKeyPressed()) {
					setEquationState(2);
				}
			} break;
			case 1: {
				GameConfig.flags[2] = (int)(GameConfig.flags[2] + GameConfig.frameDelta);
				if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
					GameConfig.finishGame();
				}
			} break;
			case 2: {
				if (GameConfig.updateIntro()) {
					setEquationState(3);
				}
			} break;
			case 3: {
				GameConfig.flags[1] = GameConfig.level * 9 / 100;
				resetAndGenerate();

				setEquationState(4);
			} break;
			case 4: {
				// State 4 lasts one update before input is taken in state 9.
				setEquationState(9);
			} break;
			case 7:
			case 8: {
				if (GameConfig.updateFlash()) {
					setEquationState(3);
				}
				break;
			}
			case 9: {
				handleRound();
			} break;
			}
		}
		if (phase == 2) {
			GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[1]);
			GameConfig.drawTimer();
			if (GameConfig.currentState == 2 || GameConfig.currentState == 1 || GameConfig.currentState == 0 && GameConfig.currentState != 7 && GameConfig.currentState != 8) {
				if (GameConfig.currentState == 1) {
					GameConfig.drawTimeUp();
				}
				else if (GameConfig.currentState == 0) {
					GameConfig.drawInstructions(false);
				}
				else {
					GameConfig.drawNumberBox(GameConfig.introTimer);
				}
			}
			else {
				// States 0, 1 and 2 show full-screen views; all others draw the puzzle.
				drawEquation();
			}
			if (GameConfig.currentState == 7) {
				GameConfig.drawResultBox(true);
			}
			else if (GameConfig.currentState == 8) {
				GameConfig.drawResultBox(false);
			}
			if (GameConfig.currentState > 0) {
				GameConfig.drawHud();
			}
		}
		if (phase == 3) {
			sequenceLevelKeys = null;
			sequenceLengthTable = null;
			minusSignTable = null;
			choiceCountTable = null;
			symbolSetTable = null;
			rows = null;
			operators = null;
			choices = null;
			BitmapFont.clearCache();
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
				setEquationState(7);
			}
			else {
				GameConfig.advanceTurn(false);
				setEquationState(8);
			}
		}
	}

	static final void resetAndGenerate() {
		GameConfig.holdTime = 0;
		generateAnswers();
	}

	static int stateTicks = 0;
	static int fractionStateTicks = 0;
	static byte[] sequenceLevelKeys;
	static byte[] sequenceLengthTable;
	static byte[] minusSignTable;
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
	 * Builds rowCount rows of four slots, each a symbol code or -1, joined by rowCount - 1 operator
	 * codes, hides one row and fills choiceCount options; the whole build repeats while any row or
	 * option is empty in all four slots.
	 */
	static final void generateAnswers() {

		final int rowCount = interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, sequenceLengthTable);
		GameConfig.randomBetween(0, 1);

		// With a non-zero minusSignTable entry one operator besides the code-14 one becomes 13;
		// otherwise all others are 12.
		final boolean withMinus = (interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, minusSignTable) != 0);
		choiceCount = GameConfig.randomBetween(3, 4);
		choiceCount = interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, choiceCountTable);
		symbolSets = 4;
		symbolSets = interpolateByte((byte)(GameConfig.level + 1), sequenceLevelKeys, symbolSetTable);
		rows = new int[rowCount][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new int[4];
		}
		operators = new int[rowCount - 1];
		for (int j = 0; j < operators.length; j++) {
			operators[j] = GameConfig.randomBetween(12, 14);
		}
		int rebuild = 1;
		while (rebuild != 0) {
			rebuild = 0;
			int equalsIndex;
			int minusIndex;
			// Picks equalsIndex for code 14, then with withMinus set keeps drawing minusIndex until
			// it differs; without withMinus minusIndex stays -1 and matches no index.
			for (equalsIndex = GameConfig.randomBetween(0, operators.length - 1), minusIndex = -1; withMinus && (minusIndex < 0 || minusIndex == equalsIndex); minusIndex = GameConfig.randomBetween(0, operators.length - 1)) {}
			for (int k = 0; k < operators.length; k++) {
				int operator = 0;
				if (k == equalsIndex) {
					operator = 14;
				}
				else if (k == minusIndex) {
					operator = 13;
				}
				else {
					operator = 12;
				}
				operators[k] = operator;
			}
			final int[] randomRow = makeRandomRow();
			// The first row is a fresh random row; the row after the code-14 operator gets another
			// copy of it.
			System.arraycopy(randomRow, 0, rows[0], 0, 4);
			for (int l = 0; l < rows.length - 1; l++) {
				if (l == equalsIndex) {
					System.arraycopy(randomRow, 0, rows[l + 1], 0, 4);
				}
				else {
					// fillRow rewrites both neighbours from a copy of rows[l], so rows[l], already
					// set by the previous step, may change again.
					fillRow(rows[l], operators[l], rows[l], rows[l + 1]);
				}
			}
			hiddenRow = GameConfig.randomBetween(0, rows.length - 1);
			final int[] hiddenSymbols = rows[hiddenRow];
			choices = new int[choiceCount][];
			for (int choice = 0; choice < choiceCount; choice++) {
				choices[choice] = new int[4];
				// Every option starts as a copy of the hidden row; all but correctChoice are then
				// altered.
				System.arraycopy(hiddenSymbols, 0, choices[choice], 0, 4);
			}
			correctChoice = GameConfig.randomBetween(0, choiceCount - 1);
			for (int choice = 0; choice < choiceCount; choice++) {
				if (choice != correctChoice) {
					// alter one symbol until this choice differs from all earlier ones
					int duplicate = 1;
					while (duplicate != 0) {
						// The new code always differs from the hidden row's code in that slot, and
						// a changed slot stays different, so a wrong option never equals the
						// correct one; the loop repeats until it also differs from each earlier
						// option.
						final int slot = GameConfig.randomBetween(0, 3);
						int code;
						while ((code = randomCode(slot)) == hiddenSymbols[slot]) {}
						choices[choice][slot] = code;
						duplicate = 0;
						for (int earlier = 0; earlier < choice; earlier++) {
							if (choices[choice][0] == choices[earlier][0] && choices[choice][1] == choices[earlier][1] && choices[choice][2] == choices[earlier][2] && choices[choice][3] == choices[earlier][3]) {
								duplicate = 1;
								break;
							}
						}
					}
				}
			}
			for (int row = 0; row < rows.length; row++) {
				// A row empty in all four slots forces a rebuild, as does an empty option below.
				if (rows[row][0] == -1 && rows[row][1] == -1 && rows[row][2] == -1 && rows[row][3] == -1) {
					rebuild = 1;
					break;
				}
			}
			for (int choice = 0; choice < choiceCount; choice++) {
				if (choices[choice][0] == -1 && choices[choice][1] == -1 && choices[choice][2] == -1 && choices[choice][3] == -1) {
					rebuild = 1;
					break;
				}
			}
		}
		slideOffset = 2;
		GameConfig.selectedIndex = choiceCount / 2;
	}

	/**
	 * Writes left and right from a copy of source, so it still works when left is source.
	 * Operator 12 moves each present symbol to one side at random, 13 keeps it on the left only
	 * and may add a new shared symbol in an empty slot, and any other code copies the slot to
	 * both.
	 */
	static final void fillRow(final int[] source, final int operator, final int[] left, final int[] right) {
		final int[] copy = new int[4];
		System.arraycopy(source, 0, copy, 0, 4);
		for (int i = 0; i < 4; i++) {
			if (copy[i] < 0) {
				if (operator == 12) {
					left[i] = -1;
					right[i] = -1;
				}
				else if (operator == 13) {
					if (GameConfig.randomBetween(0, 1) == 0) {
						final int randomCode = randomCode(i);
						left[i] = randomCode;
						right[i] = randomCode;
					}
					else {
						left[i] = -1;
						right[i] = -1;
					}
				}
				else {
					left[i] = copy[i];
					right[i] = copy[i];
				}
			}
			else if (operator == 12) {
				if (GameConfig.randomBetween(0, 1) == 0) {
					left[i] = copy[i];
					right[i] = -1;
				}
				else {
					left[i] = -1;
					right[i] = copy[i];
				}
			}
			else if (operator == 13) {
				left[i] = copy[i];
				right[i] = -1;
			}
			else {
				left[i] = copy[i];
				right[i] = copy[i];
			}
		}
	}

	static final void drawEquation() {
		// Rows sit 64 pixels apart with their operator halfway between, starting near x 120; e.g.
		// 3 rows start at 120 - 2 * 65 / 2 = 55.
		int rowX = 120 - (rows.length - 1) * 65 / 2;
		for (int i = 0; i < rows.length; i++) {
			// The hidden row shows frame 15 instead of its symbols except in state 7.
			if (i == hiddenRow && GameConfig.currentState != 7) {
				GameConfig.sprites[0].drawFrame(GameConfig.graphics, 15, rowX, 96, 0, 0, 0);
			}
			else {
				drawRow(rows[i], rowX, 96);
			}
			GameConfig.graphics.setColor(11579568);
			GameConfig.graphics.drawRect(rowX - 21, 75, 41, 41);
			rowX += 32;
			if (i < operators.length) {
				GameConfig.sprites[0].drawFrame(GameConfig.graphics, operators[i], rowX, 96, 0, 0, 0);
			}
			rowX += 32;
		}
		int choiceX = 120 - (choices.length - 1) * 60 / 2;
		for (int j = 0; j < choices.length; j++) {
			int choiceY = 240;
			int frame;
			// The selected option alternates between frames 16 and 17 every 10 ticks and shows 19
			// in state 7; the others use 18.
			if (j == GameConfig.selectedIndex && GameConfig.currentState != 8) {
				if (GameConfig.currentState == 7) {
					frame = 19;
				}
				else {
					frame = ((GameConfig.animTick % 20 < 10) ? 16 : 17);
				}
			}
			else {
				frame = 18;
			}
			// In state 8 the correct option gets frame 17, and the others lose their frame and are
			// shifted down by slideOffset.
			if (GameConfig.currentState == 8) {
				if (j == correctChoice) {
					frame = 17;
				}
				else {
					choiceY = 240 + slideOffset;
					frame = -1;
				}
			}
			if (frame != -1) {
				GameConfig.sprites[0].drawFrame(GameConfig.graphics, frame, choiceX, choiceY, 0, 0, 0);
			}
			drawRow(choices[j], choiceX, choiceY);
			choiceX += 60;
		}
		if (GameConfig.currentState == 8) {
			// Grows by 80 percent per draw with integer truncation: 2, 3, 5, 9, 16, 28.
			slideOffset = slideOffset * 180 / 100;
		}
		drawTextDefault(GameConfig.text[535], 169);
	}

	static final int[] makeRandomRow() {
		final int[] array = new int[4];
		for (int i = 0; i < 4; i++) {
			array[i] = randomCode(i);
		}
		return array;
	}

	/**
	 * Codes for a slot are slot + 4 * set, so a slot only gets codes congruent to slot modulo 4; a
	 * draw of -1 makes the sum negative and gives -1, an empty slot. Example: symbolSets 3, slot 1,
	 * draw 2 gives 9.
	 */
	static final int randomCode(final int slot) {
		int code;
		if ((code = GameConfig.randomBetween(-1, symbolSets - 1) * 4 + slot) < 0) {
			code = -1;
		}
		return code;
	}

	/**
	 * All present codes are drawn as sprite frames at the same point, layering the four slots into
	 * one cell; -1 slots are skipped.
	 */
	static final void drawRow(final int[] codes, final int x, final int y) {
		for (int i = 0; i < 4; i++) {
			final int code;
			if ((code = codes[i]) >= 0) {
				GameConfig.sprites[0].drawFrame(GameConfig.graphics, code, x, y, 0, 0, 0);
			}
		}
	}

	/**
	 * Sets the next state and rewinds fractionStateTicks to -1.
	 */
	static final void setFractionState(int state) {
		GameConfig.nextState = state;
		fractionStateTicks = -1;
	}

/*
 * Runs two timed mini-games, each through one entry point called with a phase: 0 loads per-level
 * tables from levels.dat, 1 advances a state machine kept in GameConfig.currentState, 2 draws, and 3 drops the
 * tables. colorFractionGame splits a grid into runs of distinct colours, then builds a row of
 * numeric pairs of which only the one at correctOption pairs the chosen entry's value with
 * valueLimit, and the player confirms one. digitSumGame builds a chain of codes, each packing up to
 * four 4-bit digits, linked by greater, less or equal digit-sum relations, shuffles them with one
 * extra code, and lets the player place them into slots until checkSolution judges the sums. All
 * state sits in static fields shared by the update and draw phases, and both games copy
 * GameConfig.nextState into GameConfig.currentState at the start of each update. Phase 0 must run
 * before 1 and 2, and phase 3 nulls the arrays they read.
 */
    /**
     * Prefixes the resource name in colorFractionGame's reads, while digitSumGame writes the same
     * "/levels.dat" path out in full.
     */
    static int status;
    static long timestamp = 0L;
    static int hintIndex;
    static int[] colorTally;
    static int[] moves;
    static int[] currentX;
    static int[] colCounts;
    static int[] columnIdx;
    static int[] colors;
    static int rowCount;
    static int counter = 0;
    static byte[] fractionLevelKeys;
    static byte[] layoutCountTable;
    static byte[] targetCountTable;
    static byte[] colorCountTable;
    static byte[] optionCountTable;
    static byte[] wrongDenominatorCountTable;
    static byte[] wrongNumeratorCountTable;
    /**
     * colorCount is capped at this array's length when a level is built, so at most six distinct
     * run colours exist.
     */
    static final int[] PALETTE = {16711680, 65280, 255, 16776960, 16711935, 16744448};
    /**
     * Allocated with 20 entries in phase 0; the colour game reads the chosen entry's bits above
     * the low eight as targetNumerator.
     */
    static int[] colorPieces;
    static int entryCount;
    static int valueLimit;
    static int layoutIndex;
    static int[] currentGrid;
    static int cellCount;
    static int askedPieceIndex;
    static int correctOption;
    static int optionNumerator;
    static int optionDenominator;
    static int targetNumerator;
    static int targetDenominator;
    static int targetCount;
    static byte colorCount;
    static byte optionCount;
    static byte wrongDenominatorsLeft;
    static byte wrongNumeratorsLeft;
    static byte[] slotCountTable;
    static byte[] circularFlags;
    static byte[] digitCountTable;
    static byte[] lowDigitTable;
    static byte[] highDigitTable;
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
    static boolean[] choiceFree;
    static int[] solution;
    /**
     * Answer slot whose code is given up front and shown only as its digit sum; -1 when the level
     * is not circular.
     */
    static int lockedSlot;
    static int slotTotal;
    static boolean circular;
    static int digitsPerCode;
    static int placedCount;
    /**
     * Set to 120 by buildDigitSumLevel and used by drawPanel as the horizontal centre of both rows.
     */
    static int panelCenterX;
    static int pickedSlot;
    static int highlightChoice;
    static int stepCounter = 0;
    static boolean moveForward;
    static boolean solvedFlag;
    static int panelX;
    static int[] workBuffer;
    static byte[] dataBuffer;

    // phase 0 loads, 1 updates, 2 draws, 3 releases
    public static final void colorFractionGame(int phase) {
        if (phase == 0) {
            GameConfig.flags = new int[9];
            GameConfig.startLevel();
            try {
                // Seven 99-byte tables at consecutive offsets; case 3 reads a value from each per
                // level through interpolateByte.
                fractionLevelKeys = ResourceReader.readBytes(pathSeparator + "levels.dat", 7062, 99);
                layoutCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7161, 99);
                targetCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7260, 99);
                colorCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7359, 99);
                optionCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7458, 99);
                wrongDenominatorCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7557, 99);
                wrongNumeratorCountTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7656, 99);
            } catch (Exception ex) {
                // Any read failure, not only a missing resource, aborts loading with this
                // unchecked exception.
                throw new RuntimeException("levels.dat not found");
            }

            GameConfig.flags[0] = 0;
            colorPieces = new int[20];
            MiniGames.pieces = colorPieces;
            GameConfig.prepareCountdown(2, 0);
            // Starts the state-1 counter far above its 1500 threshold; the timer-expiry branch
            // below resets it to 0 when entering state 1.
            GameConfig.flags[3] = 3999;
        }

        if (phase == 1) {
            // A state stored in GameConfig.nextState takes effect here, so it is acted on at the next
            // update rather than in the frame that requested it.
            GameConfig.currentState = GameConfig.nextState;
            ++tickCount;
            if (GameConfig.currentState != 1) {
                // Outside state 1 the timer runs; once updateTimer reports true the game jumps to
                // state 1 and restarts the counter at 0, so the 1500 threshold is measured from
                // that moment.
                if (GameConfig.updateTimer(true)) {
                    GameConfig.nextState = 1;
                    GameConfig.currentState = 1;
                    GameConfig.flags[3] = 0;
                    GameConfig.setSoftKeys(-5, -5);
                    GameConfig.stopTimer();
                }

                GameConfig.updateHold();
            }

            switch (GameConfig.currentState) {
                case 0:
                    if (GameConfig.anyKeyPressed()) {
                        setFractionState(2);
                    }
                    break;
                case 1: {
                    int[] flags = GameConfig.flags;
                    flags[3] = (int) (flags[3] + GameConfig.frameDelta);
                    // Leaves state 1 after 1500 accumulated frameDelta units or as soon as any key
                    // is down or repeating.
                    if (GameConfig.flags[3] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.finishGame();
                    }
                    break;
                }
                case 2:
                    if (GameConfig.updateIntro()) {
                        setFractionState(3);
                    }
                    break;
                case 3: {
                    GameConfig.holdTime = 0;
                    // Integer division: level 50 gives 450 / 100 = 4.
                    GameConfig.flags[2] = GameConfig.level * 9 / 100;
                    MiniGames.resetPieces();
                    // layoutIndex advances by one per level and wraps at the count interpolateByte
                    // returns for that level.
                    layoutIndex = (layoutIndex + 1) % interpolateByte((byte) (GameConfig.level + 1), fractionLevelKeys, layoutCountTable);
                    targetCount = interpolateByte((byte) (GameConfig.level + 1), fractionLevelKeys, targetCountTable);
                    colorCount = interpolateByte((byte) (GameConfig.level + 1), fractionLevelKeys, colorCountTable);
                    optionCount = interpolateByte((byte) (GameConfig.level + 1), fractionLevelKeys, optionCountTable);
                    wrongDenominatorsLeft = interpolateByte((byte) (GameConfig.level + 1), fractionLevelKeys, wrongDenominatorCountTable);
                    wrongNumeratorsLeft = interpolateByte((byte) (GameConfig.level + 1), fractionLevelKeys, wrongNumeratorCountTable);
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
                            // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is
                            // non-negative; this pattern throughout gives a value in [low, high],
                            // here [0, colorCount - 1].
                            runColor = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (colorCount - 1 - 0 + 1) + 0;
                            // The run at index colorCount - 1 takes every remaining cell, so the
                            // loop ends before unused colours run out; other runs take 1 to
                            // remaining - 1 cells. Example with 10 cells and 3 colours: 4 leaves
                            // 6, 5 leaves 1, then run 2 takes the last cell.
                            if (runIndex == colorCount - 1 && remaining > 0) {
                                runLength = remaining;
                            } else if (remaining == 1) {
                                runLength = 1;
                            } else {
                                runLength = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (remaining - 1 - 1 + 1) + 1;
                            }
                        } while ((usedColors & (long) (1 << runColor)) != 0L);

                        MiniGames.addPiece(runLength, runColor);
                        remaining -= runLength;
                        usedColors |= (long) (1 << runColor);
                    }
                    entryCount = MiniGames.pieceCount;
                    valueLimit = MiniGames.pieceTotal;
                    MiniGames.puzzleType = layoutIndex;
                    MiniGames.gridColumns = currentGrid;

                    // Chooses which colorPieces entry the question is about, in [0, entryCount -
                    // 1].
                    askedPieceIndex = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (entryCount - 1 - 0 + 1) + 0;
                    long usedSlots = 0L;
                    correctOption = -1;
                    targetNumerator = colorPieces[askedPieceIndex] >> 8;
                    targetDenominator = valueLimit;
                    // Even gaps between optionCount items 35 pixels wide across 240: with 4 items,
                    // (240 - 146) / 5 = 18.
                    int spacing = (240 - (optionCount * 35 + 6)) / (optionCount + 1);
                    configureMenu(0, 250, 35, 41, spacing - 0, 0, 65280, 3234923, 4622781, 12969983, 0, GameConfig.fonts[3], 4, GameConfig.fonts[3], 4, 2);

                    for (int item = 0; item < optionCount; ++item) {
                        int slot;
                        do {
                            // Rerolls until an unused slot in [0, optionCount - 1] appears; only
                            // the first slot drawn matters, as correctOption.
                            slot = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (optionCount - 1 - 0 + 1) + 0;
                        } while ((usedSlots & (long) (1 << slot)) != 0L);

                        usedSlots |= (long) (1 << slot);
                        if (correctOption == -1) {
                            correctOption = slot;
                        }

                        // The correct item uses targetNumerator over targetDenominator, then
                        // reduceFraction.
                        if (item == correctOption) {
                            optionNumerator = targetNumerator;
                            optionDenominator = targetDenominator;
                            MiniGames.reduceFraction();
                        } else if (wrongDenominatorsLeft-- > 0) {
                            optionNumerator = targetNumerator;
                            int spread = 1;
                            do {
                                // spread grows by one per retry, so the range [2, valueLimit +
                                // spread] widens each time the denominator equals
                                // targetDenominator or isValidFraction rejects; the first try
                                // spans [2, valueLimit + 1].
                                optionDenominator = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (valueLimit + spread - 2 + 1) + 2;
                                ++spread;
                            } while (optionDenominator == targetDenominator || !MiniGames.isValidFraction(true));
                        } else if (wrongNumeratorsLeft-- > 0) {
                            optionDenominator = targetDenominator;
                            int spread = 1;
                            do {
                                // The numerator comes from [1, valueLimit + spread], also widening
                                // per retry, and must differ from targetNumerator.
                                optionNumerator = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (valueLimit + spread - 1 + 1) + 1;
                                ++spread;
                            } while (optionNumerator == targetNumerator || !MiniGames.isValidFraction(true));
                        } else {
                            int spread = 1;
                            do {
                                // Both parts are drawn together and must each differ from the
                                // correct pair's part.
                                optionNumerator = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (valueLimit + spread - 1 + 1) + 1;
                                optionDenominator = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (valueLimit + spread - 2 + 1) + 2;
                                ++spread;
                            } while (optionNumerator == targetNumerator || optionDenominator == targetDenominator || !MiniGames.isValidFraction(true));
                        }

                        addNumericItem(optionNumerator, optionDenominator);
                    }

                    // The highlight starts on the middle item, e.g. index 2 of 5.
                    GameConfig.selectedIndex = optionCount >> 1;
                    setFractionState(9);
                    break;
                }
                case 4:
                    setFractionState(9);
                    break;
                case 7:
                case 8:
                    if (GameConfig.updateFlash()) {
                        setFractionState(3);
                    }
                    break;
                case 9:
                    GameConfig.handleNavigation(0, optionCount);
                    // Any bit of the 262176 mask in keysDown commits the highlighted item; state 7
                    // follows when it is correctOption and state 8 otherwise, and both return to
                    // state 3 for a new level after updateFlash.
                    if ((GameConfig.keysDown & 262176) != 0) {
                        if (GameConfig.judgeSelection(correctOption)) {
                            setFractionState(7);
                        } else {
                            setFractionState(8);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (phase == 2) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[3]);
            GameConfig.drawTimer();
            // The play field is drawn in every state except 0, 1 and 2.
            if (GameConfig.currentState != 2 && GameConfig.currentState != 1 && GameConfig.currentState != 0 || GameConfig.currentState == 7 || GameConfig.currentState == 8) {
                MiniGames.drawPieces();
                GameConfig.fonts[0].setPalette(6);
                // Replaces "%1" with the label of the chosen entry's colour.
                String caption = GameConfig.replaceFirst(GameConfig.text[229], "%1", MiniGames.colorName(MiniGames.pieceColor(colorPieces[askedPieceIndex])));
                drawTextAt(caption, 215, 19);
                drawMenu(false);
            } else if (GameConfig.currentState == 1) {
                GameConfig.drawTimeUp();
            } else if (GameConfig.currentState == 0) {
                GameConfig.drawInstructions(false);
            } else {
                GameConfig.drawNumberBox(GameConfig.introTimer);
            }

            if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(true);
            } else if (GameConfig.currentState == 8) {
                GameConfig.drawResultBox(false);
            }

            // The HUD is drawn in every state but 0.
            if (GameConfig.currentState > 0) {
                GameConfig.drawHud();
            }
        }

        if (phase == 3) {
            // Dropping the references lets the tables be collected; phase 0 must run again before
            // the next update or draw.
            colorPieces = null;
            fractionLevelKeys = null;
            layoutCountTable = null;
            targetCountTable = null;
            colorCountTable = null;
            optionCountTable = null;
            wrongDenominatorCountTable = null;
            wrongNumeratorCountTable = null;
            BitmapFont.clearCache();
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
            code = setNibble(code, position, ((GameConfig.random.nextInt() & Integer.MAX_VALUE) % (high - low + 1)) + low);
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

    static final void setDigitSumState(int state) {
        // The new state starts at the next update, when nextState is copied into GameConfig.currentState;
        // -1 becomes 0 at that update's increment.
        GameConfig.nextState = state;
        stepCounter = -1;
    }

    static final void advanceSelection() {
        // The choice row has slotTotal codes when circular and one more otherwise, matching
        // drawPanel's bottom row.
        GameConfig.handleNavigation(0, slotTotal + (circular ? 0 : 1));
        if ((GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
            // Direction changes only on input: forward when a key in the 65600 mask is down,
            // backward otherwise.
            moveForward = (GameConfig.keysDown & 65600) != 0;
        }
        // skip values that are already placed
        while (!choiceFree[GameConfig.selectedIndex]) {
            GameConfig.selectedIndex += moveForward ? 1 : -1;
            // Adding the count before % keeps a step back from 0 in range: with 4 codes, (-1 + 4)
            // % 4 = 3.
            GameConfig.selectedIndex = (GameConfig.selectedIndex + (slotTotal + (circular ? 0 : 1))) % (slotTotal + (circular ? 0 : 1));
            highlightChoice = GameConfig.selectedIndex;
        }
        highlightChoice = GameConfig.selectedIndex;
        if ((GameConfig.keysDown & 262176) != 0) {
            // The highlighted code goes into the lowest-numbered empty slot that isn't locked; -1
            // leaves assignments unchanged.
            pickedSlot = findFreeSlot();
            if (pickedSlot != -1) {
                slotAssign[pickedSlot] = highlightChoice;
                choiceFree[highlightChoice] = false;
                placedCount++;
            }
            pickedSlot = highlightChoice = -1;
            // Once every slot but the locked one is filled, state 4 runs checkSolution at the next
            // update.
            if (slotTotal - (circular ? 1 : 0) == placedCount) {
                setDigitSumState(4);
            }
        }
    }

    static final void clearChain() {
        // Fixed counts 3 and 4 match the array sizes allocated in digitSumGame phase 0.
        for (int index = 0; index < 3; index++) {
            relations[index] = 0;
        }
        for (int slot = 0; slot < 4; slot++) {
            slotAssign[slot] = -1;
            values[slot] = -1;
        }
    }

    static final void buildDigitSumLevel() {
        GameConfig.holdTime = 0;
        clearChain();
        clearChain();
        levelIndex = GameConfig.level;
        lockedSlot = -1;
        slotTotal = 0;
        circular = false;
        digitsPerCode = 0;
        // Per-level settings read at GameConfig.level from the tables loaded in phase 0; slotTotal must
        // stay at most 3 because values, four long, also stores an entry at index slotTotal.
        slotTotal = slotCountTable[levelIndex];
        circular = circularFlags[levelIndex] == 1;
        digitsPerCode = digitCountTable[levelIndex];
        byte low = lowDigitTable[levelIndex];
        byte high = highDigitTable[levelIndex];
        for (int index = 0; index < slotTotal - 1; index++) {
            // A roll in 0 to 255 reduced mod 3 gives relation 0, 1 or 2, with 0 taking 86 of the
            // 256 values and the others 85.
            relations[index] = ((GameConfig.random.nextInt() & Integer.MAX_VALUE) % (255 - 0 + 1)) + 0;
            relations[index] = relations[index] % 3;
        }
        if (circular) {
            // Only circular levels lock a slot, chosen in [0, slotTotal - 1].
            lockedSlot = ((GameConfig.random.nextInt() & Integer.MAX_VALUE) % (slotTotal - 1 - 0 + 1)) + 0;
        }
        // The labeled loop restarts the whole chain when any slot needs more than 200 rerolls; the
        // return at its end is its only exit.
        retry:
        while (true) {
            values[0] = makeCode(digitsPerCode, low, high);
            for (int slot = 1; slot < slotTotal; slot++) {
                int attempts = 0;
                int rejected;
                do {
                    rejected = 0;
                    values[slot] = makeCode(digitsPerCode, low, high);
                    if (attempts++ > 200) {
                        continue retry;
                    }
                    // Each code must meet the relation to its predecessor, judged by digit sum.
                    if (!compareSums(values[slot - 1], values[slot], relations[slot - 1])) {
                        rejected = 1;
                    } else if (relations[slot - 1] == 2 && digitsPerCode != 1) {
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
                    values[slotTotal] = makeCode(digitsPerCode, low, high);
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
                    values[slotTotal] = makeCode(digitsPerCode, low, high);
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
                int pick = ((GameConfig.random.nextInt() & Integer.MAX_VALUE) % (slotTotal - 1 - 0 + 1)) + 0;
                int swap = values[index];
                values[index] = values[pick];
                values[pick] = swap;
            }
            panelCenterX = 120;
            placedCount = 0;
            pickedSlot = -1;
            highlightChoice = -1;
            // Every shown code starts as available, across all four entries.
            for (int slot = 0; slot < choiceFree.length; slot++) {
                choiceFree[slot] = true;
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
            GameConfig.advanceTurn(true);
            setDigitSumState(6);
            return;
        }
        GameConfig.advanceTurn(false);
        setDigitSumState(7);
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
        panelX = panelCenterX - (slotTotal * 64 - 6) / 2;
        int freeSlot = findFreeSlot();
        GameConfig.fonts[0].setPalette(6);
        drawTextAt(GameConfig.text[245], 152, 30);
        // Two text blocks of 3 * (9 + lineSpacing) above the prompt: with 1 it is 132 + (-60 + 20) = 92.
        int height = 132 + (-6 * (9 + GameConfig.fonts[0].lineSpacing) + 20);
        if (0 == lockedSlot) {
            // The locked slot shows only its digit sum, 11 pixels higher than a code box.
            drawNumber(sumNibbles(values[slotAssign[lockedSlot]]), panelX, height - 11);
        } else if (slotAssign[0] == -1) {
            // the next free slot blinks
            if (freeSlot != 0 || freeSlot == 0 && GameConfig.animTick % 20 < 10) {
                GameConfig.sprites[0].drawFrame(GameConfig.graphics, 13, panelX - 28, height - 28, 0, 0, 0);
            }
        } else {
            drawCode(values[slotAssign[0]], panelX, height, false);
        }
        // Each step is 46 pixels: one to the relation sprite, then one to the next slot.
        panelX += 46;
        for (int slot = 1; slot < slotTotal; slot++) {
            // Relation 0, 1 or 2 draws frame 26, 27 or 28.
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 26 + relations[slot - 1], panelX, height, 0, 0, 0);
            panelX += 46;
            if (slot == lockedSlot) {
                drawNumber(sumNibbles(values[slotAssign[lockedSlot]]), panelX, height - 11);
            } else if (slotAssign[slot] == -1) {
                if (freeSlot != slot || freeSlot == slot && GameConfig.animTick % 20 < 10) {
                    GameConfig.sprites[0].drawFrame(GameConfig.graphics, 13, panelX - 28, height - 28, 0, 0, 0);
                }
            } else {
                drawCode(values[slotAssign[slot]], panelX, height, false);
            }
            panelX += 46;
        }
        // Centres the choice row on 120 at 67-pixel spacing: 4 codes start at 120 - 3 * 67 / 2 =
        // 20, then 87, 154, 221.
        int x = panelCenterX - (slotTotal - 1 + (circular ? 0 : 1)) * 67 / 2;
        int valueIndex = 0;
        int column = 0;
        while (column < slotTotal + (circular ? 0 : 1)) {
            // Placed codes stay in the row; only the highlightChoice column gets the blinking frame.
            drawCode(values[valueIndex], x, 230, highlightChoice == column);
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
        // digitsPerCode sets the box: one row per digit and height 31 plus 25
        // per extra row, e.g. 3 digits give 81. Values outside 1 to 4 keep the two-digit defaults.
        if (digitsPerCode == 1) {
            rows = 1;
            frame = 9;
            boxHeight = 31;
            highlightFrame = 29;
        } else if (digitsPerCode == 2) {
            rows = 2;
            frame = 10;
            boxHeight = 56;
            highlightFrame = 31;
        } else if (digitsPerCode == 3) {
            rows = 3;
            frame = 11;
            boxHeight = 81;
            highlightFrame = 33;
        } else if (digitsPerCode == 4) {
            rows = 4;
            frame = 12;
            boxHeight = 106;
            highlightFrame = 35;
        }
        // Boxes are centred vertically on y.
        int halfHeight = boxHeight >> 1;
        if (highlighted) {
            // The highlight alternates between two frames every 10 ticks of GameConfig.animTick.
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, GameConfig.animTick % 20 < 10 ? highlightFrame : highlightFrame + 1, x - 15 - 1, y - halfHeight, 0, 0, 0);
        }
        GameConfig.sprites[0].drawFrame(GameConfig.graphics, frame, x - 15 - 1, y - halfHeight, 0, 0, 0);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 1; column++) {
                // Digits go top to bottom from position 0, each 25 pixels lower, as frame digit -
                // 1; the inner loop runs a single column.
                GameConfig.sprites[0].drawFrame(GameConfig.graphics, -1 + getNibble(code, digit++), x + column * 25 + 6 - 15 - 1, y + row * 25 + 6 - halfHeight, 0, 0, 0);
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
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 16 + number, x + (shift / 2), y, 0, 0, 0);
        } else if (number < 100) {
            // Frame 17 + (d - 1) equals 16 + d, the same frames as single digits: 23 draws frame
            // 18 at x - 20 and frame 19 at x + 5, and a tens digit of 1 moves only 16 left.
            // Numbers of 100 or more draw nothing, and the result is always 0.
            int tensOffset = number / 10 == 1 ? 16 : 20;
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 17 + ((number / 10) - 1), x - tensOffset, y, 0, 0, 0);
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 17 + ((number % 10) - 1), x + 5, y, 0, 0, 0);
        }
        return 0;
    }

    public static final void digitSumGame(int phase) {
        if (phase == 0) {
            GameConfig.flags = new int[3];
            GameConfig.startLevel();
            try {
                ResourceReader.readBytes("/levels.dat", 4162, 100);
                slotCountTable = ResourceReader.readBytes("/levels.dat", 4262, 100);
                circularFlags = ResourceReader.readBytes("/levels.dat", 4362, 100);
                digitCountTable = ResourceReader.readBytes("/levels.dat", 4462, 100);
                lowDigitTable = ResourceReader.readBytes("/levels.dat", 4562, 100);
                highDigitTable = ResourceReader.readBytes("/levels.dat", 4662, 100);
                // Fixed sizes: 3 relations and 4 entries for the rest, which caps slotTotal as
                // buildDigitSumLevel needs.
                relations = new int[3];
                slotAssign = new int[4];
                values = new int[4];
                solution = new int[4];
                choiceFree = new boolean[4];
            } catch (Exception ex) {
            }
            GameConfig.flags[0] = 0;
            GameConfig.prepareCountdown(2, 0);
            // Counter for state 1, playing the part of flags[3] in colorFractionGame.
            GameConfig.flags[2] = 3999;
        }
        if (phase == 1) {
            GameConfig.currentState = GameConfig.nextState;
            // Counts updates since the last setDigitSumState, starting from 0.
            stepCounter++;
            if (GameConfig.currentState != 1) {
                if (GameConfig.updateTimer(true)) {
                    GameConfig.nextState = 1;
                    GameConfig.currentState = 1;
                    GameConfig.flags[2] = 0;
                    GameConfig.setSoftKeys(-5, -5);
                    GameConfig.stopTimer();
                }
                GameConfig.updateHold();
            }
            // Flow: 0 start screen, 2 intro, 3 builds a level, 5 hands over to 8, 8 takes input
            // until every slot is filled, 4 checks, and 6 or 7 show the result before returning to
            // 3.
            switch (GameConfig.currentState) {
                case 0:
                    if (GameConfig.anyKeyPressed()) {
                        setDigitSumState(2);
                        break;
                    }
                    break;
                case 1:
                    int[] flags = GameConfig.flags;
                    flags[2] = (int) (flags[2] + GameConfig.frameDelta);
                    // Same exit rule as colorFractionGame's state 1: 1500 accumulated frameDelta units or
                    // any key.
                    if (GameConfig.flags[2] < 1500) {
                        if ((GameConfig.keysDown | GameConfig.keysRepeat) == 0) {
                            break;
                        }
                    }
                    GameConfig.finishGame();
                    break;
                case 2:
                    if (GameConfig.updateIntro()) {
                        setDigitSumState(3);
                        break;
                    }
                    break;
                case 3:
                    // Integer division: level 50 gives 4.
                    GameConfig.flags[1] = GameConfig.level * 9 / 100;
                    buildDigitSumLevel();
                    setDigitSumState(5);
                    break;
                case 4:
                    checkSolution();
                    break;
                case 5:
                    setDigitSumState(8);
                    break;
                case 6:
                case 7:
                    if (GameConfig.updateFlash()) {
                        setDigitSumState(3);
                        break;
                    }
                    break;
                case 8:
                    advanceSelection();
                    break;
            }
        }
        if (phase == 2) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[4]);
            GameConfig.drawTimer();
            // The slot panel is drawn in every state except 0, 1 and 2.
            if (GameConfig.currentState != 2 && GameConfig.currentState != 1 && GameConfig.currentState != 0 || GameConfig.currentState == 6 || GameConfig.currentState == 7) {
                drawPanel();
            } else if (GameConfig.currentState == 1) {
                GameConfig.drawTimeUp();
            } else if (GameConfig.currentState == 0) {
                GameConfig.drawInstructions(false);
            } else {
                GameConfig.drawNumberBox(GameConfig.introTimer);
            }
            if (GameConfig.currentState == 6) {
                GameConfig.drawResultBox(true);
            } else if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(false);
            }
            if (GameConfig.currentState > 0) {
                GameConfig.drawHud();
            }
        }
        if (phase == 3) {
            // Dropping the references lets the tables be collected; phase 0 must run again before
            // reuse.
            highDigitTable = null;
            lowDigitTable = null;
            digitCountTable = null;
            circularFlags = null;
            slotCountTable = null;
            relations = null;
            slotAssign = null;
            values = null;
            choiceFree = null;
            solution = null;
            BitmapFont.clearCache();
        }
    }

    static final int randomRange(int min, int max) {
        // Inclusive [min, max] from this class's own Random rather than GameConfig.random: randomRange(2,
        // 5) gives 2 to 5.
        return ((random.nextInt() & Integer.MAX_VALUE) % (max - min + 1)) + min;
    }

/**
 * Generates a round of four arithmetic puzzles whose results all differ. generatePuzzle reads the
 * current level's row from the byte and short tables, sets minStep, maxStep and maxValue, and
 * shuffles four operation kinds. It then repeatedly calls buildLayout to place four target values
 * in results, turns each into an operand chain in opSequence with applyOperation, and formats it
 * with renderExpression, until no two results match. All methods share state through the static
 * arrays, so the three bounds must be set before buildLayout or applyOperation runs. opSequence is
 * overwritten for each slot before its text is built.
 */
    /**
     * Level-indexed tables read by generatePuzzle: lowerLimits gives the lower bound of the value
     * range, layoutModes the buildLayout mode, maxSteps and minSteps the two spacing bounds,
     * firstOperations to fourthOperations the four operation kinds, and mirrorFlags whether subMode
     * 2 picks a mirroredSlot.
     */
    static byte[] lowerLimits, layoutModes, maxSteps, minSteps, firstOperations,
            secondOperations, thirdOperations, fourthOperations, mirrorFlags;
    /**
     * Per-level upper bound of the value range, also copied into maxValue.
     */
    static short[] limits;
    static String label = "";
    static boolean flipped;
    static int count;
    /**
     * Per-slot start positions and per-axis steps, reset for every new round.
     */
    static int[] originX, originY, deltaX, deltaY, accelX, accelY;
    static int countS;
    /**
     * Text of each slot's expression, rebuilt by renderExpression.
     */
    static String[] expressions;
    /**
     * results holds the four values of a round: first the layout targets, then the results returned
     * by applyOperation.
     */
    static int[] results;
    /**
     * Set to -1 when no slot is chosen; in mode 2 with a nonzero level flag it holds a slot from 0
     * to 3.
     */
    static int mirroredSlot;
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

    /**
     * Draws results[slot] in lo..hi, then results[pairedSlot] at least minStep away, above it when
     * there is room and below otherwise. For example, with lo 1, hi 10, minStep 3 and a first draw
     * of 9, hi minus 9 is 1, so the second value comes from 1..6.
     */
    static final void pickSpreadPair(int lo, int hi, int slot, int pairedSlot) {
        results[slot] = randomRange(lo, hi);
        if (results[slot] == hi) {
            results[pairedSlot] = randomRange(lo, results[slot] - minStep);
        } else if (results[slot] == lo) {
            results[pairedSlot] = randomRange(results[slot] + minStep, hi);
        } else if ((hi - results[slot]) >= minStep) {
            results[pairedSlot] = randomRange(results[slot] + minStep, hi);
        } else {
            results[pairedSlot] = randomRange(lo, results[slot] - minStep);
        }
    }

    /**
     * Draws a close pair: results[pairedSlot] lies 1 to maxStep from results[slot], below it only
     * when the first draw is hi, and clamped at hi otherwise. With lo 5, hi 20 and maxStep 3, a
     * draw of 19 leaves only 20, while a draw of 12 gives 13..15.
     */
    static final void pickClosePair(int lo, int hi, int slot, int pairedSlot) {
        results[slot] = randomRange(lo, hi);
        if (results[slot] == hi) {
            results[pairedSlot] = randomRange(hi - maxStep, hi - 1);
        } else if (results[slot] == lo) {
            results[pairedSlot] = randomRange(lo + 1, lo + maxStep);
        } else {
            results[pairedSlot] = randomRange(results[slot] + 1,
                    Math.min(hi, results[slot] + maxStep));
        }
    }

    /**
     * Swaps each slot with a random one among the first four, so results needs at least four
     * entries; the values stay the same and only their order changes, which hides which slots
     * buildLayout paired.
     */
    static final void shuffleValues() {
        for (int k = 0; k < results.length; ++k) {
            int swap = results[k];
            int pick = randomRange(0, 3);
            results[k] = results[pick];
            results[pick] = swap;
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
        int firstFactor = 0, pairProduct = 0, thirdFactor = 0, secondFactor = 0;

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
            int factor = candidate = randomRange(1, value);
            while (((value % factor) != 0) && (++candidate <= value)) {
                ;
            }
            if (candidate > value) {
                while ((value % factor) != 0) --factor;
            }
            opSequence[0] = factor;
            opSequence[2] = value / opSequence[0];
            break;

        case 4:
            // The dividend is value times a random divisor no larger than maxValue / value, so the
            // quotient is exact; zero becomes 1 so that division cannot be by zero. For example,
            // value 4, maxValue 20 and divisor 3 give 12/3.
            if (value == 0) value = 1;
            int divisor = randomRange(1, maxValue / value);
            int product = divisor * value;
            opSequence[0] = product;
            opSequence[1] = 3;
            opSequence[2] = divisor;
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
            int subtrahend = randomRange(0, value);
            int partA = randomRange(0, value + subtrahend);
            int partB = (value + subtrahend) - partA;
            opSequence[0] = partA;
            opSequence[2] = partB;
            opSequence[4] = subtrahend;
            break;

        case 7:
            opSequence[1] = 1;
            opSequence[3] = 1;
            // a is value + b + c, so both subtractions leave value; for example, value 3, c 2 and
            // b 1 give 6-1-2.
            int lastSubtrahend = randomRange(0, value);
            int subSum = value + lastSubtrahend;
            opSequence[2] = randomRange(0, subSum);
            opSequence[0] = subSum + opSequence[2];
            opSequence[4] = lastSubtrahend;
            break;

        case 8:
            opSequence[1] = 1;
            opSequence[3] = 0;
            // c is first taken out of value, and a is the rest plus b; for example, value 6, c 2
            // and b 3 give 7-3+2.
            int addend = randomRange(0, value);
            int middleSubtrahend = randomRange(0, value - addend);
            opSequence[0] = (value - addend) + middleSubtrahend;
            opSequence[2] = middleSubtrahend;
            opSequence[4] = addend;
            break;

        case 9:
            opSequence[1] = 2;
            opSequence[3] = 2;

            // value is nudged and split into pairProduct times thirdFactor as in case 3, then
            // pairProduct is nudged and split into firstFactor times secondFactor.
            for (int k = 0; k < primes.length; ++k) {
                if (value != primes[k]) continue;
                if (value == 2) {
                    value = 4;
                    continue;
                }
                value = ((value + 1) > maxValue) ? (value - 1) : (value + 1);
            }

            if (value == 0) {
                pairProduct = randomRange(1, maxValue);
                thirdFactor = 0;
            } else {
                candidate = pairProduct = randomRange(1, value);
                while (((value % pairProduct) != 0) && (++candidate <= value)) {
                    ;
                }
                if (candidate > value) {
                    while ((value % pairProduct) != 0) --pairProduct;
                }
                thirdFactor = value / pairProduct;
            }

            // Nudging pairProduct can change the product, so value is rebuilt from the three
            // operands. For value 12 with pairProduct 3, thirdFactor 4 and maxValue at least 4,
            // pairProduct becomes 4 and splits into, say, 2*2, so 16 is returned.
            for (int k = 0; k < primes.length; ++k) {
                if (pairProduct != primes[k]) continue;
                if (pairProduct == 2) {
                    pairProduct = 4;
                    continue;
                }
                pairProduct = ((pairProduct + 1) > maxValue) ? (pairProduct - 1) : (pairProduct + 1);
            }

            if (pairProduct == 0) {
                firstFactor = randomRange(1, maxValue);
                secondFactor = 0;
            } else {
                candidate = firstFactor = randomRange(1, pairProduct);
                while (((pairProduct % firstFactor) != 0) && (++candidate <= pairProduct)) {
                    ;
                }
                if (candidate > pairProduct) {
                    while ((pairProduct % firstFactor) != 0) --firstFactor;
                }
                secondFactor = pairProduct / firstFactor;
            }

            opSequence[0] = firstFactor;
            opSequence[2] = secondFactor;
            opSequence[4] = thirdFactor;
            value = opSequence[0] * opSequence[2] * opSequence[4];
            break;
        }
        return value;
    }

    /**
     * Places four values from lo..hi into results by mode, then shuffles them. Mode 0 keeps all
     * four at least minStep apart, mode 1 makes one close pair plus two spread values, mode 2
     * makes two close pairs at least minStep apart, and mode 3 makes two close pairs with no such
     * gap.
     */
    static final void buildLayout(int lo, int hi, int mode) {
        switch (mode) {
        case 1:
            // A first value at an end of the range forces its partner inward and puts the other
            // two beyond minStep on the far side.
            results[0] = randomRange(lo, hi);
            if (results[0] == hi) {
                results[1] = randomRange(hi - maxStep, hi - 1);
                pickSpreadPair(lo, results[1] - minStep, 2, 3);
                break;
            }
            if (results[0] == lo) {
                results[1] = randomRange(lo + 1, lo + maxStep);
                pickSpreadPair(results[1] + minStep, hi, 2, 3);
                break;
            }
            int unusedA = 0, unusedB = 0;
            int pairHigh, pairLow;
            // The partner goes above or below at random and is clamped to the range; pairHigh is
            // the higher of the pair and pairLow the lower.
            if (randomRange(0, 1) == 1) {
                results[1] = Math.min(
                        randomRange(results[0] + 1, results[0] + maxStep), hi);
                pairHigh = results[1];
                pairLow = results[0];
            } else {
                results[1] = Math.max(
                        randomRange(results[0] - maxStep, results[0] - 1), lo);
                pairHigh = results[0];
                pairLow = results[1];
            }
            // Pattern 0 puts one value below and one above the pair, 1 puts both below, and 2 puts
            // both above; a pattern without room passes to the next, and the loop ends only when
            // one fits. Splitting one side needs 3 * minStep of room, so minStep 2 needs pairLow -
            // lo of at least 6.
            int pattern = randomRange(0, 2);
            boolean done = false;
            while (!done) {
                switch (pattern) {
                case 0:
                    if (((hi - pairHigh) >= minStep)
                            && ((pairLow - lo) >= minStep)) {
                        results[2] = randomRange(lo, pairLow - minStep);
                        results[3] = randomRange(pairHigh + minStep, hi);
                        done = true;
                    } else {
                        pattern = 1;
                    }
                    // case 1 is always tried after case 0
                case 1:
                    if ((pairLow - lo) >= (3 * minStep)) {
                        pickSpreadPair(lo, pairLow - minStep, 2, 3);
                        done = true;
                        break;
                    }
                    pattern = 2;
                    break;
                case 2:
                    if ((hi - pairHigh) >= (3 * minStep)) {
                        pickSpreadPair(pairHigh + minStep, hi, 2, 3);
                        done = true;
                        break;
                    }
                    pattern = 0;
                }
            }
            break;

        case 2:
            // Same close pair as mode 1, but the other two form a second close pair, via
            // pickClosePair, beyond minStep from the first.
            results[0] = randomRange(lo, hi);
            if (results[0] == hi) {
                results[1] = randomRange(hi - maxStep, hi - 1);
                pickClosePair(lo, results[1] - minStep, 2, 3);
                break;
            }
            if (results[0] == lo) {
                results[1] = randomRange(lo + 1, lo + maxStep);
                pickClosePair(results[1] + minStep, hi, 2, 3);
                break;
            }
            unusedA = 0;
            unusedB = 0;
            if (randomRange(0, 1) == 1) {
                results[1] = Math.min(
                        randomRange(results[0] + 1, results[0] + maxStep), hi);
                pairHigh = results[1];
                pairLow = results[0];
            } else {
                results[1] = Math.max(
                        randomRange(results[0] - maxStep, results[0] - 1), lo);
                pairHigh = results[0];
                pairLow = results[1];
            }
            pattern = randomRange(0, 1);
            done = false;
            while (!done) {
                switch (pattern) {
                case 0:
                    // Room of at least 2 below pairLow - minStep lets pickClosePair draw two
                    // different values; pattern 1 makes the same test above the pair.
                    if (((pairLow - minStep) - lo) >= 2) {
                        pickClosePair(lo, pairLow - minStep, 2, 3);
                        done = true;
                    } else {
                        pattern = 1;
                    }
                    // case 1 is always tried after case 0
                case 1:
                    if (((hi - pairHigh) - minStep) >= 2) {
                        pickClosePair(pairHigh + minStep, hi, 2, 3);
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
            pickSpreadPair(lo, hi, 0, 1);
            int left, right;
            if (results[0] < results[1]) {
                left = results[0];
                right = results[1];
            } else {
                left = results[1];
                right = results[0];
            }
            // The patterns fill the gaps differently: 0 below and between, 1 below and above, 2
            // both below, 3 between and above, 4 both between, 5 both above. A failed test moves
            // to the next pattern, wrapping from 5 to 0.
            pattern = randomRange(0, 5);
            done = false;
            int tries = 0;
            while (!done) {
                // Six failures in a row mean a full cycle found no room, so the upper bound grows
                // by one and the first pair, with left and right, is drawn again.
                if (++tries > 6) {
                    ++hi;
                    tries = 1;
                    pickSpreadPair(lo, hi, 0, 1);
                    left = Math.min(results[0], results[1]);
                    right = Math.max(results[0], results[1]);
                }
                switch (pattern) {
                case 0:
                    if (((left - lo) < minStep)
                            || ((right - left) < (2 * minStep))) {
                        pattern = 1;
                        break;
                    }
                    results[2] = randomRange(lo, left - minStep);
                    results[3] = randomRange(left + minStep, right - minStep);
                    done = true;
                    break;

                case 1:
                    if (((left - lo) < minStep) || ((hi - right) < minStep)) {
                        pattern = 2;
                        break;
                    }
                    results[2] = randomRange(lo, left - minStep);
                    results[3] = randomRange(right + minStep, hi);
                    done = true;
                    break;

                case 2:
                    // Splitting one gap needs a width of at least 2 * minStep - 1; for example,
                    // minStep 3 needs left - 3 - lo of at least 5.
                    if ((left - minStep - lo) < (2 * minStep - 1)) {
                        pattern = 3;
                        break;
                    }
                    pickSpreadPair(lo, left - minStep, 2, 3);
                    done = true;
                    break;

                case 3:
                    if (((right - left) < (2 * minStep))
                            || ((hi - right) < minStep)) {
                        pattern = 4;
                        break;
                    }
                    results[2] = randomRange(left + minStep, right - minStep);
                    results[3] = randomRange(right + minStep, hi);
                    done = true;
                    break;

                case 4:
                    if (((right - minStep - left - minStep)
                            < (2 * minStep - 1))) {
                        pattern = 5;
                        break;
                    }
                    pickSpreadPair(left + minStep, right - minStep, 2, 3);
                    done = true;
                    break;

                case 5:
                    if (((hi - right - minStep) < (2 * minStep - 1))) {
                        pattern = 0;
                        break;
                    }
                    pickSpreadPair(right + minStep, hi, 2, 3);
                    done = true;
                }
            }
            break;

        case 3:
            // After the first close pair, the second sits just below results[0] when there are at
            // least 2 values of room, otherwise just above results[1]. With maxStep 1 the range is
            // widened to 2 so it still holds two values.
            pickClosePair(lo, hi, 0, 1);
            if (results[0] - lo >= 2) {
                pickClosePair(results[0] - ((maxStep == 1) ? 2 : maxStep),
                        results[0] - 1, 2, 3);
            } else {
                pickClosePair(results[1] + 1,
                        results[1] + ((maxStep == 1) ? 2 : maxStep), 2, 3);
            }
            break;
        }
        // Every mode ends with the shuffle, so the slot holding each value is random.
        shuffleValues();
    }

    static final void clearMirroredSlot() {
        mirroredSlot = -1;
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
        roundTicks = 0;
        clearMirroredSlot();
        byte lvl = (byte) GameConfig.level;
        if (GameConfig.subMode == 2) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so each remainder falls in 0..10
            // and is never negative.
            for (int k = 0; k < offsetX.length; k++)
                offsetX[k] = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (11 - 0)
                        + 0;
            if (mirrorFlags[lvl] != 0) {
                mirroredSlot = (GameConfig.random.nextInt() & Integer.MAX_VALUE)
                        % (4 - 0) + 0;
            }
        }

        // Levels below 34 always use texts[210] unflipped; later levels pick either label with
        // equal chance.
        if (lvl < 34) {
            flipped = false;
            label = GameConfig.text[210];
        } else {
            int pickFlip = (GameConfig.random.nextInt() & Integer.MAX_VALUE)
                    % (2 - 0) + 0;
            if (pickFlip == 0) {
                flipped = false;
                label = GameConfig.text[210];
            } else {
                flipped = true;
                label = GameConfig.text[211];
            }
        }

        // Each slot gets a start point and a step of 10 on one axis: slot 0 moves toward smaller
        // x, slot 2 toward larger x, slot 1 toward smaller y and slot 3 toward larger y.
        originX[0] = 290;
        originX[1] = GameConfig.screenMetrics[2];
        originX[2] = -50;
        originX[3] = GameConfig.screenMetrics[2];
        originY[0] = GameConfig.screenMetrics[3];
        originY[1] = 370;
        originY[2] = GameConfig.screenMetrics[3];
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
        maxStep = maxSteps[lvl];
        minStep = minSteps[lvl];

        int[] order = {-1, -1, -1, -1};
        order[0] = firstOperations[lvl];
        order[1] = secondOperations[lvl];
        order[2] = thirdOperations[lvl];
        order[3] = fourthOperations[lvl];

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
            buildLayout(lowerLimits[lvl], limits[lvl], layoutModes[lvl]);

            for (int i = 0; i < 4; i++) {
                results[i] = applyOperation(results[i], order[i]);
                renderExpression(i);
            }

            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    // break leaves only the inner loop, but ok is already false, so the round is
                    // retried.
                    if (results[i] == results[j]) {
                        ok = false;
                        break;
                    }
                }
            }
        } while (!ok);
    }

/**
 * Runs a timed ordering mini-game through one entry point keyed by phase: 0 allocates the
 * per-round arrays and loads level tables, 1 runs one logic tick of the GameConfig state machine,
 * 2 draws the current state, and 3 drops the references. In state 4 the player must press the four
 * direction targets in the order held in GameConfig.flags[6..9], which state 3 builds by sorting
 * indices by results. A second group (generateLevel, placeTargets, updateTargets, drawScene) drives
 * moving targets whose position, speed, animation and key id live in fixed slices of
 * GameConfig.flags, in 16.16 fixed point. generateLevel must run before placeTargets, which fills
 * the path tables that updateTargets and drawScene then read every tick. All of this shares state
 * through static fields and the GameConfig.flags array.
 */

  /**
   * The round's expected answer: in the jumping targets game, the target that drawScene flashes
   * as correct after a pick, or -1 before one; a typed-answer game stores its number here too.
   */

  static int expectedAnswer = 0, countR;

  static int frame = 0, fields, frameTimes, frameTick2, frameIndex;

  static byte[] spriteTable;


  static int[] doneFlags;
  static int[] offsetDir;
  static int frameOffset;

  /**
   * These are only starting values; generateLevel overwrites all but speedFactor. speedFactor
   * scales every per-tick velocity step in per-mille, so a speed of v moves v*62/1000 per tick.
   */
  static int speedFactor = 62, targetsPerRound = 2, maxWiggle = 20, minDistance = 10, maxDistance = 80, baseGravity = 4194304, gravityRange = 10;

  /**
   * targetIndex is the correct target chosen by placeTargets (-1 when none); wrongTarget is the
   * wrongly pressed target that drawScene flashes, -1 after a correct pick.
   */
  static int targetIndex = -1, wrongTarget = -1;

  static byte targetsPerRoundTable[], maxWiggleTable[], minDistanceTable[], maxDistanceTable[];

  static int baseGravityTable[];

  /**
   * pathFrames holds every target's per-tick Y pixel positions back to back; pathStarts and
   * pathEnds give each target's inclusive range in it.
   */
  static short gravityRangeTable[], pathFrames[], pathStarts[], pathEnds[];

  /**
   * Stays -1 until a key hits a target; updateTargets accepts only one pick per round.
   */
  static int selectedIndex;
  /**
   * After a pick these drive the staggered removal of the other targets, one every second tick.
   */
  static boolean removalActive;
  static int removalTicks, removalStep;
  static int promptMode;

  /**
   * The four phase blocks are separate ifs, so each call runs exactly the block for its value.
   */
  public static final void resultOrderGame(int phase) {
    if (phase == 0) {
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
      results = new int[4];
      opSequence = new int[5];
      expressions = new String[4];
      GameConfig.startLevel();
      // The ten tables are consecutive 100-entry blocks of one file. limits is read as shorts, so
      // its block spans 200 bytes, which is why the next offset jumps from 2762 to 2962.
      try {
        lowerLimits = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 2662, 100);
        limits = ResourceReader.readShorts(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 2762, 100);
        layoutModes = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 2962, 100);
        maxSteps = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3062, 100);
        minSteps = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3162, 100);
        firstOperations = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3262, 100);
        secondOperations = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3362, 100);
        thirdOperations = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3462, 100);
        fourthOperations = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
                "levels.dat").toString(), 3562, 100);
        mirrorFlags = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append(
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
      GameConfig.prepareCountdown(2, 0);
      // Starting above the 1500 threshold used in state 1 means finishGame is called on the first
      // tick spent in that state.
      GameConfig.flags[5] = 3999;
    }
    if (phase == 1) {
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
          GameConfig.setSoftKeys(-5, -5);
          GameConfig.stopTimer();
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
          if (GameConfig.anyKeyPressed()) {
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
          if (GameConfig.flags[5] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) GameConfig.finishGame();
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
          // Bubble sort the answer order by result, descending when flipped
          for (int i = 0; i < 4; i++) {
            // The j + 1 == 4 check stops the comparison past the last slot on the first pass,
            // where j reaches 3. Example with results {5,2,9,1}, not flipped: the order becomes
            // 3,1,0,2.
            for (int j = 0; j < 4 - i; j++) {
              if (j + 1 == 4) {
                continue;
              }
              if (flipped) {
                if (results[GameConfig.flags[6 + j]] < results[GameConfig.flags[6 + j + 1]]) {
                  int tmp = GameConfig.flags[6 + j];
                  GameConfig.flags[6 + j] = GameConfig.flags[6 + j + 1];
                  GameConfig.flags[6 + j + 1] = tmp;
                }
              } else if (results[GameConfig.flags[6 + j]] > results[GameConfig.flags[6 + j + 1]]) {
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
            int sound;
            // The masks are tested in order, so if several keys are down the first match wins:
            // target 1 before 2, 3 and 0.
            if ((GameConfig.keysDown & 16388) != 0) {
              sound = 11;
              target = 1;
            } else if ((GameConfig.keysDown & 65600) != 0) {
              sound = 11;
              target = 2;
            } else if ((GameConfig.keysDown & 131328) != 0) {
              sound = 11;
              target = 3;
            } else if ((GameConfig.keysDown & 32784) != 0) {
              sound = 11;
              target = 0;
            } else {
              sound = -1;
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
            if (GameConfig.timerLimit - GameConfig.timerElapsed / 1000 <= 15 || sound != 11 || GameConfig.inputMode != 0) {
              break;
            }
            GameConfig.playSound(sound);
          }
          break;
      }
    }
    if (phase == 2) {
      GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[5]);
      GameConfig.drawTimer();
      // Before the puzzle starts (states 0 to 2), the splash, screen or intro countdown is drawn
      // instead of the targets.
      if (GameConfig.state == 2 || GameConfig.state == 1 || GameConfig.state == 0) {
        if (GameConfig.state == 1) GameConfig.drawTimeUp();
        if (GameConfig.state == 0) GameConfig.drawInstructions(false);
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
          // Only the expression at mirroredSlot is drawn mirrored, with transform 1.
          int transform = 0;
          GameConfig.sprites[1].setPalette(1);
          switch (k) {
            case 0:
              if (mirroredSlot == 0) transform = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 10, transform);
              break;
            case 1:
              if (mirroredSlot == 1) transform = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 3, transform);
              break;
            case 2:
              if (mirroredSlot == 2) transform = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 6, transform);
              break;
            case 3:
              if (mirroredSlot == 3) transform = 1;
              GameConfig.sprites[1].drawString(GameConfig.graphics, expressions[k], originX[k] + offsetX[k], originY[k], 3, transform);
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
        GameConfig.fonts[0].setPalette(6);
        drawTextAt(label, 220, 40);
      }
      if (GameConfig.state > 0) GameConfig.drawHud();
      if (GameConfig.state == 5) GameConfig.drawResultBox(true);
      else if (GameConfig.state == 6) GameConfig.drawResultBox(false);
    }
    // Drops every per-round array so it can be collected; a later phase 0 call allocates them
    // again.
    if (phase == 3) {
      lowerLimits = null;
      limits = null;
      layoutModes = null;
      maxSteps = null;
      minSteps = null;
      firstOperations = null;
      secondOperations = null;
      thirdOperations = null;
      fourthOperations = null;
      mirrorFlags = null;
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
      results = null;
      BitmapFont.clearCache();
    }
  }

  /**
   * Maps level to a step of 1 or more: level 50 with a 10-entry targetCountTable gives 50*10/100 +
   * 1 = 6. Each difficulty parameter is then taken from the level tables at that step.
   */
  static final void generateLevel() {
    byte step = (byte) ((GameConfig.level * targetsPerRoundTable.length) / 100 + 1);
    targetsPerRound = interpolateByte(step, levelBytes, targetsPerRoundTable);
    maxWiggle = interpolateByte(step, levelBytes, maxWiggleTable);
    minDistance = interpolateByte(step, levelBytes, minDistanceTable);
    maxDistance = interpolateByte(step, levelBytes, maxDistanceTable);
    baseGravity = interpolateInt(step, levelBytes, baseGravityTable);
    gravityRange = interpolateShort(step, levelBytes, gravityRangeTable);
    // From step 25 on, one extra random value is consumed, which shifts every later draw from
    // GameConfig.random.
    if (step >= 25) GameConfig.random.nextInt();
    // In subMode 1 a roll of 4 adds a second roll, reaching the colour prompt modes that
    // promptText handles as 4 to 8; those modes cap the target count at 5. Above level 89, modes 2
    // and 3 are rerolled.
    if (GameConfig.subMode == 1) {
      do {
        promptMode = GameConfig.randomBetween(0, 4);
        if (promptMode == 4) {
          promptMode += GameConfig.randomBetween(0, 4);
          targetsPerRound = Math.min(targetsPerRound, 5);
        }
      } while (GameConfig.level > 89 && (promptMode == 2 || promptMode == 3));
    } else {
      if (step >= 25) promptMode = GameConfig.randomBetween(0, 1) == 0 ? 0 : 1;
      else promptMode = 0;
    }
    selectedIndex = -1;
    int targetCount = targetsPerRound;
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
      if ((GameConfig.random.nextInt() & 0x7fffffff) % 1000 + 0 > 500) offsets[idx] = -offsets[idx];
    }
    for (int idx = 0; idx < targetCount; idx++) {
      // flags[111+k] is each target's per-step vertical acceleration in placeTargets: baseGravity
      // plus a random 0..gravityRange-1 shifted into the integer part. A gravityRange of 0 makes
      // the modulo throw ArithmeticException.
      GameConfig.flags[111 + idx] = baseGravity + ((GameConfig.random.nextInt() & 0x7fffffff) % (gravityRange - 0) + 0 << 16);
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
      int pixelX = (GameConfig.random.nextInt() & 0x7fffffff) % 192 + 24;
      int zero = 0;
      int side = (GameConfig.random.nextInt() & 0x7fffffff) % 1000 + 0 < 500 ? 0 : 1;
      int x = pixelX << 16;
      int baseY = 132 << 16;
      GameConfig.flags[3 + k] = x;
      GameConfig.flags[12 + k] = baseY;
      GameConfig.flags[57 + k] = baseY;
      if (maxWiggle > 0) {
        GameConfig.flags[21 + k] = (GameConfig.random.nextInt() & 0x7fffffff) % (maxWiggle * 2 + 1) - maxWiggle << 16;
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
    removalActive = false;
  }

  static final void placeTargets() {
    short pos = 0;
    // Gives each target a distinct phase used to stagger its starting point along its path.
    int[] phases = shuffledIndices(0, GameConfig.flags[2], GameConfig.flags[2]);
    // Mixes the key ids 0..8 with 50 random swaps; entry n becomes target n's key id, tested in
    // updateTargets with the mask 2 << id.
    int[] keyIds = new int[9];
    for (int i = 0; i < keyIds.length; i++) {
      keyIds[i] = i;
    }
    for (int i = 0; i < 50; i++) {
      int ia = GameConfig.randomBetween(0, keyIds.length - 1);
      int ib = GameConfig.randomBetween(0, keyIds.length - 1);
      int idx = keyIds[ia];
      keyIds[ia] = keyIds[ib];
      keyIds[ib] = idx;
    }
    // Colour modes push ids 3, 6, 7 and 8 away from each leading position. From [6,3,1,...],
    // position 0 swaps to [3,6,1] and then [1,6,3], and stops at 1.
    if (promptMode >= 4) {
      for (int i = 0; i < keyIds.length; i++) {
        for (int idx = i + 1; idx < keyIds.length; idx++) {
          if (keyIds[i] == 3 || keyIds[i] == 6 || keyIds[i] == 7 || keyIds[i] == 8) {
            int tmp = keyIds[i];
            keyIds[i] = keyIds[idx];
            keyIds[idx] = tmp;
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
      // Places the starting cursor a fraction phases[i]/n up the path: a path 0..40 with 4
      // targets and phase 3 starts at 30.
      GameConfig.flags[75 + i] = pathStarts[i] + phases[i] * (pathEnds[i] - pathStarts[i]) / GameConfig.flags[2];
      GameConfig.flags[12 + i] = pathFrames[GameConfig.flags[75 + i]] << 16;
    }
    // Picks the correct target by mode: 0 has the smallest apex minus pad (highest on screen), 1
    // the largest apex plus pad, 2 the highest key id, 3 the lowest. Modes 4 to 8 force target 0
    // to a fixed key id.
    targetIndex = -1;
    int minTop = 999;
    int maxBottom = -999;
    int minKeyId = 999;
    int maxKeyId = -999;
    int spare = 0;
    for (int n = 0; n < GameConfig.flags[2]; n++) {
      GameConfig.flags[102 + n] = keyIds[n];
      int pad = GameConfig.flags[84 + n] == 0 ? 18 : 24;
      if (promptMode == 0 && pathFrames[pathEnds[n]] - pad < minTop) {
        minTop = pathFrames[pathEnds[n]] - pad;
        targetIndex = n;
      } else if (promptMode == 1 && pathFrames[pathEnds[n]] + pad > maxBottom) {
        maxBottom = pathFrames[pathEnds[n]] + pad;
        targetIndex = n;
      } else if (promptMode == 2 && GameConfig.flags[102 + n] > maxKeyId) {
        maxKeyId = GameConfig.flags[102 + n];
        targetIndex = n;
      } else if (promptMode == 3 && GameConfig.flags[102 + n] < minKeyId) {
        minKeyId = GameConfig.flags[102 + n];
        targetIndex = n;
      } else if (n == 0) {
        if (promptMode == 4) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 0;
        } else if (promptMode == 7) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 5;
        } else if (promptMode == 8) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 4;
        } else if (promptMode == 6) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 2;
        } else if (promptMode == 5) {
          targetIndex = n;
          GameConfig.flags[102 + n] = 1;
        }
        // The forced id is replaced elsewhere in keyIds by the old keyIds[0], so no later target
        // shares target 0's key id.
        for (int k = 1; k < keyIds.length; k++) {
          if (keyIds[k] == GameConfig.flags[102 + n]) {
            keyIds[k] = keyIds[0];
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
        GameConfig.sprites[0].drawFrameAt(GameConfig.graphics, GameConfig.flags[39 + i], frameIdx, px, py, 0, 0, 0);
        if (GameConfig.flags[39 + i] != 4) {
          GameConfig.sprites[0].drawFrame(GameConfig.graphics, tile, px, py, 0, 0, 0);
        }
        // The correct target flashes between palettes 0 and 1 by tickCount parity, while the wrong
        // pick alternates 2 and 3.
        if (i == expectedAnswer) {
          if (GameConfig.flags[39 + i] < 4) {
            GameConfig.sprites[1].setPalette((int) (0L + (tickCount & 1L)));
            GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, GameConfig.flags[39 + i], frameIdx, px, py, 0, 0, 0);
          }
        } else if (i == wrongTarget) {
          GameConfig.sprites[1].setPalette((int) (2L + (tickCount & 1L)));
          GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, GameConfig.flags[39 + i], frameIdx, px, py, 0, 0, 0);
        }
      }
    }
    // Mirrored reflection below the water line
    GameConfig.graphics.setClip(0, 240 - 8, 240, 37);
    int savedPalette = GameConfig.sprites[0].getPalette();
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
        GameConfig.sprites[0].drawFrameAt(GameConfig.graphics, GameConfig.flags[39 + i], GameConfig.flags[48 + i] % GameConfig.sprites[0].getFrameCount(GameConfig.flags[39 + i]), px, py, 0, 0, 0);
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
    GameConfig.sprites[0].setPalette(savedPalette);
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
    drawTextDefault(promptText(), 240 + 50);
  }

  /**
   * Modes 0 to 3 use fixed strings; modes 4 to 8 fill the %1 of one template with colorCode;
   * anything else shows "?".
   */
  static final String promptText() {
    switch (promptMode) {
      case 0:
        return GameConfig.text[221];
      case 1:
        return GameConfig.text[222];
      case 2:
        return GameConfig.text[223];
      case 3:
        return GameConfig.text[224];
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return GameConfig.replaceFirst(GameConfig.text[225], "%1", colorCode());
      default:
        return "?";
    }
  }

  /**
   * Mode 6 gives "^a" + text[248] + "^6". A mode outside 4 to 8 would index
   * text[-1], so only promptText's colour cases call this.
   */
  static final String colorCode() {
    int textIndex = -1;
    int hexValue = 6;
    switch (promptMode) {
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
    return new StringBuffer().append("^").append(Integer.toHexString(hexValue)).append(GameConfig.text[textIndex]).append("^").append(Integer.toHexString(6)).toString();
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
      // yet. keysDown is cleared so the press is consumed.
      if ((GameConfig.keysDown & (2 << GameConfig.flags[102 + k])) != 0 && selectedIndex == -1) {
        GameConfig.keysDown = 0;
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
        wrongTarget = -1;
      } else {
        GameConfig.advanceTurn(false);
        GameConfig.nextState = 6;
        GameConfig.state = 6;
        wrongTarget = hit;
      }
      // Lets drawScene flash the correct target during the result state.
      expectedAnswer = targetIndex;
      // Starts the removal sequence whenever there are at least two targets.
      for (int k = 0; k < GameConfig.flags[2]; k++) {
        if (k != targetIndex) {
          removalActive = true;
          removalTicks = 0;
          removalStep = -1;
        }
      }
    }
    // Every second tick removalStep advances by one, and that target gets the removal animation
    // unless it is the correct one or the one picked, or the last target is past.
    if (removalActive) {
      removalTicks++;
      if (removalTicks % 2 == 0) {
        removalStep++;
        if (removalStep >= GameConfig.flags[2] || removalStep == targetIndex || removalStep == selectedIndex) {
        } else {
          GameConfig.flags[39 + removalStep] = 4;
          GameConfig.flags[48 + removalStep] = 0;
        }
      }
    }
  }


/**
 * Holds the shared static state for two number-entry mini-games and drives each through a phase
 * entry point that is called with 0 to load, 1 to update, 2 to draw and 3 to release. Phase 0 has
 * to run before 1 or 2, because it fills the level tables and allocates the per-piece arrays that
 * later phases index without null checks. In the board game, boardCountGame moves
 * GameConfig.nextState through intro, instructions, building a round, digit entry and a result
 * screen. buildRound tallies up to 16 pieces so that checkTypedDigits can compare the typed
 * number with one tally.
 * buildGrid and checkDigitTimeout work the same way, except that the answer is the number of lit
 * cells.
 */

    /**
     * Side length of one grid cell in pixels; buildGrid adds a 3-pixel gap between cells.
     */
    static final int CELL_SIZE               = 34;

    static int offset;
    static boolean enabled;
    static int timer;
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
    /**
     * Indexed by a piece's value to choose the sprite frame that drawRound draws.
     */
    static final int[] valueFrames;
    /**
     * One row per piece type listing the values that type can take; buildRound draws pieceValue
     * uniformly from the row.
     */
    static final int[][] pieceShapes;
    /**
     * Indexed by a piece's column to choose its sprite palette; kind 7 pieces ignore it and use
     * palette 3.
     */
    static final int[] colorPalettes;
    static int targetType;
    static int pieceTotal;
    static int[] typeCounts;
    static int[] valueCounts;
    static int[] kindCounts;
    static int[] pieceValue;
    static int[] pieceType;
    static int[] pieceKind;
    static int[] pieceY;
    static boolean[] pieceVisible;
    /**
     * Per-piece value passed to drawFrame after the position; kinds 4 and 6 change it in
     * drawRound, and every other kind keeps 0.
     */
    static int[] pieceTransform;
    static boolean[] pieceMovesForward;
    static byte[] levelPieceCounts;
    static byte[] levelColorCounts;
    static byte[] levelTargetType;
    static byte[] levelAllowsShapes;
    static byte[] levelAllowsNumbers;
    static byte[] levelAllowsPieces;
    static byte[] levelAllowsTurned;
    static byte[] levelAllowsGliding;
    static byte[] levelAllowsUpDown;
    static byte[] levelAllowsHopping;
    static byte[] levelAllowsGrey;
    static byte[] levelAllowsSpinning;
    static byte[] levelAllowsBlinking;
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
     * Rises from 0 to hopLimit and falls back, reversing at each end, so it traces a triangle
     * wave that drawRound uses as a vertical bob.
     */
    static int hopPhase;
    static int hopLimit;
    static boolean hopFalling;
    static byte[] itemCountPerRound;
    static byte[] gridWidthArr;
    static byte[] gridHeightArr;
    static short[] gridStyles;
    static int boardX;
    static int boardY;
    static int itemCount;
    static int gridCellCount;
    /**
     * Columns per grid row: drawBoard places a cell at column cell % columns and row cell / columns.
     */
    static int columns;
    static int gridRows;
    static int gridStyle;
    static int litCount;
    static int patternIndex;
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
    final public static void jumpingTargetsGame(int phase) {
        if (phase == 0) {
            GameConfig.flags = new int[120];
            short[] rawShorts = null;
            try {
                // Reads consecutive slices of levels.dat by byte offset; the shorts slices take
                // two bytes per entry, which is why the last two offsets are 196 apart.
                Painter.levelBytes = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 0, 98);
                Painter.targetsPerRoundTable = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 98, 98);
                Painter.maxWiggleTable = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 196, 98);
                Painter.minDistanceTable = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 294, 98);
                Painter.maxDistanceTable = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 392, 98);
                rawShorts = ResourceReader.readShorts(Painter.pathSeparator + "levels.dat", 490, 98);
                Painter.gravityRangeTable = ResourceReader.readShorts(Painter.pathSeparator + "levels.dat", 686, 98);
            }
            catch (Exception ex) {}
            Painter.baseGravityTable = new int[rawShorts.length];
            for (int k = 0; k < rawShorts.length; ++k) {
                // Moves each short into the upper 16 bits, so 3 becomes 196608 and -1 becomes
                // -65536.
                Painter.baseGravityTable[k] = (int)rawShorts[k] << 16;
            }
            BitmapFont.clearCache();
            GameConfig.startLevel();
            GameConfig.flags[0] = 0;
            GameConfig.prepareCountdown(2, 0);
            // Starts the pause timer at or above the 1500 limit used in state 1; a pause request
            // resets it to 0 before pausing.
            GameConfig.flags[1] = 3999;
        }
        if (phase == 1) {
            // Counts update calls for the whole game, and nothing in this code resets it.
            ++Painter.tickCount;
            // The state requested last tick takes effect here, so any change made below is seen on
            // the next update.
            GameConfig.currentState = GameConfig.nextState;
            if (GameConfig.currentState != 1) {
                // Pausing is checked only outside state 1 and forces both current and next state
                // to 1 at once, so the switch below already runs the pause branch this tick.
                if (GameConfig.updateTimer(true)) {
                    GameConfig.nextState = 1;
                    GameConfig.currentState = 1;
                    GameConfig.flags[1] = 0;
                    GameConfig.setSoftKeys(-5, -5);
                    GameConfig.stopTimer();
                }
                GameConfig.updateHold();
            }
            switch (GameConfig.currentState) {
                case 0: {
                    if (GameConfig.anyKeyPressed()) {
                        GameConfig.nextState = 2;
                        break;
                    }
                    break;
                }
                case 1: {
                    // Accumulates frame time while paused; the pause ends after 1500 accumulated
                    // units or as soon as any key or soft key is pressed.
                    GameConfig.flags[1] += GameConfig.frameTime;
                    if (GameConfig.flags[1] < 1500) {
                        if ((GameConfig.keysPressed | GameConfig.keysRepeat) == 0x0) {
                            break;
                        }
                    }
                    GameConfig.finishGame();
                    break;
                }
                case 2: {
                    if (GameConfig.updateIntro()) {
                        GameConfig.nextState = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    generateLevel();
                    placeTargets();
                    GameConfig.holdTime = 0;
                    GameConfig.nextState = 4;
                    // -1 marks that no answer has been given for the new round yet.
                    Painter.expectedAnswer = -1;
                    Painter.wrongTarget = -1;
                    break;
                }
                case 4: {
                    updateTargets();
                    break;
                }
                case 5:
                case 6: {
                    updateTargets();
                    if (GameConfig.updateFlash()) {
                        GameConfig.nextState = 3;
                        break;
                    }
                    break;
                }
            }
        }
        if (phase == 2) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[9]);
            GameConfig.drawTimer();
            // Any state other than 0, 1 and 2 draws the scene, and states 5 and 6 then add the
            // result overlay below.
            if (GameConfig.currentState != 2 && GameConfig.currentState != 1 && GameConfig.currentState != 0 || GameConfig.currentState == 5 || GameConfig.currentState == 6) {
                drawScene();
            }
            else if (GameConfig.currentState == 1) {
                // In pause the scene is drawn first so that the pause screen appears over it.
                drawScene();
                GameConfig.drawTimeUp();
            }
            else if (GameConfig.currentState == 0) {
                GameConfig.drawInstructions(false);
            }
            else {
                GameConfig.drawNumberBox(GameConfig.introTimer);
            }
            if (GameConfig.currentState == 5) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.currentState == 6) {
                GameConfig.drawResultBox(false);
            }
            // Soft keys are drawn in every state except the intro.
            if (GameConfig.currentState > 0) {
               GameConfig.drawHud();
            }
        }
        if (phase == 3) {
            Painter.levelBytes = null;
            Painter.targetsPerRoundTable = null;
            Painter.maxWiggleTable = null;
            Painter.maxDistanceTable = null;
            Painter.baseGravityTable = null;
            Painter.gravityRangeTable = null;
            BitmapFont.clearCache();
        }
    }

    /**
     * Maps the lowest set bit among the low ten bits of GameConfig.keysPressed to a digit, so bit 0x1
     * gives "0" and 0x200 gives "9", and returns "" when none is set; if two digit keys share a
     * tick, the lower digit wins.
     */
    final static String currentBitDigit() {
        if ((GameConfig.keysPressed & 0x1) != 0x0) {
            return "0";
        }
        if ((GameConfig.keysPressed & 0x2) != 0x0) {
            return "1";
        }
        if ((GameConfig.keysPressed & 0x4) != 0x0) {
            return "2";
        }
        if ((GameConfig.keysPressed & 0x8) != 0x0) {
            return "3";
        }
        if ((GameConfig.keysPressed & 0x10) != 0x0) {
            return "4";
        }
        if ((GameConfig.keysPressed & 0x20) != 0x0) {
            return "5";
        }
        if ((GameConfig.keysPressed & 0x40) != 0x0) {
            return "6";
        }
        if ((GameConfig.keysPressed & 0x80) != 0x0) {
            return "7";
        }
        if ((GameConfig.keysPressed & 0x100) != 0x0) {
            return "8";
        }
        if ((GameConfig.keysPressed & 0x200) != 0x0) {
            return "9";
        }
        return "";
    }

    final static void setRoundState(int state) {
        GameConfig.nextState = state;
        // -1 rather than 0 because the update phase increments roundTicks right after adopting the
        // new state, so the first tick of that state sees 0.
        Painter.roundTicks = -1;
    }

    /**
     * Runs in state 9 each tick, appending at most one digit and deciding as early as the typed
     * prefix allows.
     */
    final static void checkTypedDigits() {
    	if ((GameConfig.keysPressed & 0x3FF) != 0) {
    	    
			Painter.inputBuffer += currentBitDigit();
						
			// Always parseable, because at least one digit bit is set, so currentBitDigit returned
			// a digit.
			int bufferValue = Integer.parseInt(Painter.inputBuffer);
			
			if (bufferValue == Painter.expectedValue) {
				GameConfig.advanceTurn(true);
				setRoundState(7);
			} else if((bufferValue < 10 && Painter.expectedValue < 10) || (bufferValue < 10 && Painter.expectedValue > 10 && Painter.expectedValue/10 != bufferValue) || (bufferValue >= 10 && Painter.expectedValue >= 10)) {
				GameConfig.advanceTurn(false);
				setRoundState(8);
				
			}			
    	}
    	
    }

    /**
     * Needs the arrays allocated in boardCountGame phase 0; after phase 3 nulls them, this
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
            Painter.colorCounts[i] = 0;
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
            Painter.pieceTransform[i] = -1;
            Painter.pieceMovesForward[i] = true;
        }
        for (int i = 0; i < 3; ++i) {
            Painter.typeCounts[i] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            Painter.valueCounts[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            Painter.colorCounts[i] = 0;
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
    	GameConfig.holdTime = 0;
        resetRound();
        // The level table stores target types from 1, so subtracting one gives the 0 to 3 used by
        // the switch below; any other stored value selects no target and leaves the previous
        // expectedValue.
        Painter.targetType = Painter.levelTargetType[GameConfig.level];
        --Painter.targetType;
        Painter.pieceTotal = Painter.levelPieceCounts[GameConfig.level];
        // pieceTotal must be at most 16, the number of board cells, or the free-cell search never
        // finds a cell for the extra piece.
        for (int i = 0; i < Painter.pieceTotal; ++i) {
            int slotX;
            int slotY;
            // pick a free cell of the 4x4 board
            do {
                // Masking with Integer.MAX_VALUE clears the sign bit so that the modulo is never
                // negative; the result is 0 to 3.
                slotX = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
                slotY = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
            } while ((Painter.usedSlots[slotY] & 1 << slotX) != 0x0);
            Painter.usedSlots[slotY] |= 1 << slotX;
            do {
                Painter.pieceType[i] = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
            } while ((Painter.pieceType[i] != 0 && Painter.pieceType[i] != 1) || (Painter.pieceType[i] == 0 && Painter.levelAllowsShapes[GameConfig.level] == 0) || (Painter.pieceType[i] == 1 && Painter.levelAllowsNumbers[GameConfig.level] == 0) || (Painter.pieceType[i] == 2 && Painter.levelAllowsPieces[GameConfig.level] == 0));
            Painter.pieceValue[i] = Painter.pieceShapes[Painter.pieceType[i]][(GameConfig.random.nextInt() & Integer.MAX_VALUE) % (Painter.pieceShapes[Painter.pieceType[i]].length - 1 - 0 + 1) + 0];
            // Picks a colour from 0 to levelColorCounts-1; the value must be 1 to 4 because the
            // result indexes colorCounts, which has four entries.
            Painter.pieceColumn[i] = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (Painter.levelColorCounts[GameConfig.level] - 1 - 0 + 1) + 0;
            do {
                Painter.pieceKind[i] = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 8 + 0;
            } while ((Painter.pieceKind[i] == 3 && slotY == 3) || (Painter.pieceKind[i] == 6 && Painter.levelAllowsTurned[GameConfig.level] == 0) || (Painter.pieceKind[i] == 1 && Painter.levelAllowsGliding[GameConfig.level] == 0) || (Painter.pieceKind[i] == 2 && Painter.levelAllowsUpDown[GameConfig.level] == 0) || (Painter.pieceKind[i] == 3 && Painter.levelAllowsHopping[GameConfig.level] == 0) || (Painter.pieceKind[i] == 4 && Painter.levelAllowsSpinning[GameConfig.level] == 0) || (Painter.pieceKind[i] == 5 && Painter.levelAllowsBlinking[GameConfig.level] == 0) || (Painter.pieceKind[i] == 7 && Painter.levelAllowsGrey[GameConfig.level] == 0));
            // Cells are 50 pixels apart starting at (20, 27), so cell (3, 3) lands at (170, 177).
            Painter.pieceX[i] = 20 + 50 * slotX;
            Painter.pieceY[i] = 27 + 50 * slotY;
            Painter.pieceVisible[i] = true;
            Painter.pieceTransform[i] = 0;
            Painter.pieceMovesForward[i] = true;
            ++Painter.typeCounts[Painter.pieceType[i]];
            ++Painter.valueCounts[Painter.pieceValue[i]];
            // Kind 7 pieces are left out of the column tally, matching their drawing with a fixed
            // palette instead of the column palette.
            if (Painter.pieceKind[i] != 7) {
                ++Painter.colorCounts[Painter.pieceColumn[i]];
            }
            ++Painter.kindCounts[Painter.pieceKind[i]];
            // Kinds 5, 6 and 7 count twice, under their own kind and under kind 0, so the kind 0
            // tally covers them as well as plain pieces.
            if (Painter.pieceKind[i] == 5 || Painter.pieceKind[i] == 6 || Painter.pieceKind[i] == 7) {
                ++Painter.kindCounts[0];
            }
        }
        // Each case retries random indices until it finds a nonzero tally in that category, then
        // uses that index to choose the prompt text and the expected count; this requires at least
        // one piece counted in that category.
        switch (Painter.targetType) {
            case 0: {
                int type;
                do {
                    type = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
                } while (Painter.typeCounts[type] <= 0);
                Painter.promptText = GameConfig.text[275 + type];
                Painter.expectedValue = Painter.typeCounts[type];
                break;
            }
            case 1: {
                int value;
                do {
                    value = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 16 + 0;
                } while (Painter.valueCounts[value] <= 0);
                Painter.promptText = GameConfig.text[256 + value];
                Painter.expectedValue = Painter.valueCounts[value];
                break;
            }
            case 2: {
                int color;
                do {
                    color = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
                } while (Painter.colorCounts[color] <= 0);
                Painter.promptText = GameConfig.text[272 + color];
                Painter.expectedValue = Painter.colorCounts[color];
                break;
            }
            case 3: {
                int kind;
                do {
                    kind = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % 8 + 0;
                } while (Painter.kindCounts[kind] <= 0);
                Painter.promptText = GameConfig.text[278 + kind];
                Painter.expectedValue = Painter.kindCounts[kind];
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
        // Walks hopPhase up to hopLimit and back down to 0, flipping direction at each end.
        if (!Painter.hopFalling) {
            if (Painter.hopPhase < Painter.hopLimit) {
                ++Painter.hopPhase;
            }
            else {
                Painter.hopFalling = !Painter.hopFalling;
            }
        }
        else if (Painter.hopPhase > 0) {
            --Painter.hopPhase;
        }
        else {
            Painter.hopFalling = !Painter.hopFalling;
        }
        for (int i = 0; i < Painter.pieceTotal; ++i) {
            int xdir;
            int ydir;
            // One flag reverses both axes, which works because a piece moves along only one axis.
            if (Painter.pieceMovesForward[i]) {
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
                Painter.pieceX[i] += xdir;
                // Bounces horizontally inside the 240-pixel width, with 50 being the piece size.
                if (Painter.pieceX[i] < 0 || Painter.pieceX[i] + 50 > 240) {
                    Painter.pieceMovesForward[i] = !Painter.pieceMovesForward[i];
                }
            }
            else if (Painter.pieceKind[i] == 2) {
                Painter.pieceY[i] += ydir;
                // Bounces vertically between the top of the board at 27 and a bottom edge at 228.
                if (Painter.pieceY[i] + 50 > 228 || Painter.pieceY[i] < 27) {
                    Painter.pieceMovesForward[i] = !Painter.pieceMovesForward[i];
                }
            }
            else if (Painter.pieceKind[i] == 6) {
                Painter.pieceTransform[i] = 4;
            }
            else if (Painter.pieceKind[i] == 4 && Painter.roundTicks % 5 == 0) {
                // Kind 4 steps through 0, 4, 3 and 7 every fifth tick, and any other value stays
                // as it is.
                switch (Painter.pieceTransform[i]) {
                    case 0: {
                        Painter.pieceTransform[i] = 4;
                        break;
                    }
                    case 4: {
                        Painter.pieceTransform[i] = 3;
                        break;
                    }
                    case 3: {
                        Painter.pieceTransform[i] = 7;
                        break;
                    }
                    case 7: {
                        Painter.pieceTransform[i] = 0;
                        break;
                    }
                }
            }
            int hopOffset = 0;
            if (Painter.pieceKind[i] == 3) {
                // Kind 3 pieces bob vertically by the blink phase as well as moving sideways.
                hopOffset = Painter.hopPhase;
            }
            if (Painter.pieceVisible[i]) {
                if (Painter.pieceKind[i] == 7) {
                    GameConfig.sprites[0].setPalette(3);
                }
                else {
                    GameConfig.sprites[0].setPalette(Painter.colorPalettes[Painter.pieceColumn[i]]);
                }
                // Piece positions are top-left corners, and adding 25 gives the centre of the
                // 50-pixel cell for drawFrame.
                GameConfig.sprites[0].drawFrame(GameConfig.graphics, Painter.valueFrames[Painter.pieceValue[i]], Painter.pieceX[i] + 25, Painter.pieceY[i] + 25 + hopOffset - yoffs, Painter.pieceTransform[i], 0, 0);
            }
        }
        drawSlot(0, 266, 240, false, false, false);
        GameConfig.fonts[0].setPalette(6);
        drawTextAt(Painter.promptText, 237, 3 * (9 + GameConfig.fonts[0].textHeight) - 10 + yoffs);
        GameConfig.graphics.setColor(0);
        GameConfig.graphics.fillRect(94, 271, 52, 31);
        GameConfig.fonts[7].setPalette(3);
        GameConfig.fonts[7].drawString(GameConfig.graphics, Painter.inputBuffer, 120, 279, 17);
        // blinking cursor after the typed digits
        if ((Painter.roundTicks & 0x3) < 2 && Painter.inputBuffer.length() < 2) {
            GameConfig.fonts[7].measure(Painter.inputBuffer);
            // Starts at the left edge of the centred text, then moves past the typed digit: 8
            // pixels for a "1" and 14 for any other digit, or 5 pixels left of centre when nothing
            // is typed.
            int cursorX = 120 - BitmapFont.textWidth / 2;
            if (Painter.inputBuffer.length() == 0) {
                // Shifts the empty-buffer cursor left so that the 14-pixel underline sits centred
                // under the first digit's position.
                cursorX -= 5;
            }
            else {
                for (int k = 0; k < Painter.inputBuffer.length(); ++k) {
                    if (Painter.inputBuffer.substring(k, 1).compareTo("1") == 0) {
                        cursorX += 8;
                    }
                    else {
                        cursorX += 14;
                    }
                }
            }
            // 16777215 is 0xFFFFFF, white in RGB.
            GameConfig.graphics.setColor(16777215);
            GameConfig.graphics.drawLine(cursorX, 298, cursorX + 14, 298);
        }
    }

    // Phase 0 loads the level data, 1 updates, 2 draws and 3 releases the data.
    public static final void boardCountGame(int phase) {
        
        if (phase == 0) {
            GameConfig.flags = new int[3];
            GameConfig.startLevel();
            try {
                // Each slice holds 100 bytes, one per level, and is indexed by GameConfig.level, so
                // level must stay below 100.
                Painter.levelPieceCounts = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 9789, 100);
                Painter.levelColorCounts = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 9889, 100);
                Painter.levelTargetType = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 9989, 100);
                Painter.levelAllowsShapes = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10089, 100);
                Painter.levelAllowsNumbers = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10189, 100);
                ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10289, 100);
                ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10389, 100);
                Painter.levelAllowsPieces = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10489, 100);
                Painter.levelAllowsTurned = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10589, 100);
                Painter.levelAllowsGliding = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10689, 100);
                Painter.levelAllowsUpDown = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10789, 100);
                Painter.levelAllowsHopping = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10889, 100);
                Painter.levelAllowsGrey = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 10989, 100);
                Painter.levelAllowsSpinning = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 11089, 100);
                Painter.levelAllowsBlinking = ResourceReader.readBytes(Painter.pathSeparator + "levels.dat", 11189, 100);
            }
            catch (Exception ex) {}
            GameConfig.flags[0] = 0;
            Painter.typeCounts = new int[3];
            Painter.valueCounts = new int[16];
            Painter.colorCounts = new int[4];
            Painter.kindCounts = new int[8];
            Painter.pieceValue = new int[16];
            Painter.pieceType = new int[16];
            Painter.pieceColumn = new int[16];
            Painter.pieceKind = new int[16];
            Painter.pieceX = new int[16];
            Painter.pieceY = new int[16];
            Painter.pieceVisible = new boolean[16];
            Painter.pieceTransform = new int[16];
            Painter.pieceMovesForward = new boolean[16];
            Painter.usedSlots = new int[4];
            GameConfig.prepareCountdown(2, 0);
            GameConfig.flags[2] = 3999;
        }
        if (phase == 1) {
            GameConfig.currentState = GameConfig.nextState;
            // Incremented after the state switch, so it pairs with the -1 reset in setRoundState.
            ++Painter.roundTicks;
            if (GameConfig.currentState != 1) {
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
                case 0: {
                    if (GameConfig.anyKeyPressed()) {
                        setRoundState(2);
                        break;
                    }
                    break;
                }
                case 1: {
                    GameConfig.flags[2] += GameConfig.frameTime;
                    if (GameConfig.flags[2] < 1500) {
                        if ((GameConfig.keysPressed | GameConfig.keysRepeat) == 0x0) {
                            break;
                        }
                    }
                    GameConfig.finishGame();
                    break;
                }
                case 2: {
                    if (GameConfig.updateIntro()) {
                        setRoundState(3);
                        break;
                    }
                    break;
                }
                case 3: {
                    // Scales the level to 0 to 8 using integer division, for example level 50
                    // gives 450/100 = 4.
                    GameConfig.flags[1] = GameConfig.level * 9 / 100;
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
                    if (GameConfig.updateFlash()) {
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
        if (phase == 2) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[10]);
            GameConfig.drawTimer();
            // Every state other than 0, 1 and 2 draws the board, and states 7 and 8 add the result
            // overlay below.
            if (GameConfig.currentState != 2 && GameConfig.currentState != 1 && GameConfig.currentState != 0 || GameConfig.currentState == 7 || GameConfig.currentState == 8) {
                // Advances the shared animation frame on every third tick of the current state.
                if (Painter.roundTicks % 3 == 0) {
                    ++Painter.animationFrame;
                }
                drawRound();
            }
            else if (GameConfig.currentState == 1) {
                // Unlike jumpingTargetsGame, the paused screen here does not draw the board
                // underneath it.
                GameConfig.drawTimeUp();
            }
            else if (GameConfig.currentState == 0) {
                GameConfig.drawInstructions(false);
            }
            else {
                GameConfig.drawNumberBox(GameConfig.introTimer);
            }
            if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.currentState == 8) {
                GameConfig.drawResultBox(false);
            }
            if (GameConfig.currentState > 0) {
               GameConfig.drawHud();
            }
        }
        if (phase == 3) {
            Painter.typeCounts = null;
            Painter.valueCounts = null;
            Painter.colorCounts = null;
            Painter.kindCounts = null;
            Painter.pieceValue = null;
            Painter.pieceType = null;
            Painter.pieceColumn = null;
            Painter.pieceKind = null;
            Painter.pieceX = null;
            Painter.pieceY = null;
            Painter.pieceVisible = null;
            Painter.pieceTransform = null;
            Painter.pieceMovesForward = null;
            Painter.levelPieceCounts = null;
            Painter.levelColorCounts = null;
            Painter.levelTargetType = null;
            Painter.levelAllowsShapes = null;
            Painter.levelAllowsNumbers = null;
            Painter.levelAllowsPieces = null;
            Painter.levelAllowsTurned = null;
            Painter.levelAllowsGliding = null;
            Painter.levelAllowsUpDown = null;
            Painter.levelAllowsHopping = null;
            Painter.levelAllowsGrey = null;
            Painter.levelAllowsSpinning = null;
            Painter.levelAllowsBlinking = null;
            BitmapFont.clearCache();
        }
    }

    final static void setInputState(int state) {
        GameConfig.nextState = state;
        // Like setRoundState, -1 lets an increment of blinkDelay start the new state at 0.
        Painter.blinkDelay = -1;
    }

    // The typed number is checked once no digit has come for half a second.
    final static void checkDigitTimeout() {
    	if ((GameConfig.keysPressed & 0x3FF) != 0) {
    	    // Accepts at most two digits, so answers range from 0 to 99, and a third key press is
    	    // ignored without restarting the timer.
    	    if(Painter.displayText.length() < 2) {
        	    Painter.displayText += currentBitDigit();
    		    Painter.lastInputTime = System.currentTimeMillis();
    	    }
    	    
    	}
    	
    	System.out.println("m_lastInputTimeIlluminate: "+ Painter.lastInputTime);
    	System.out.println("diff: "+ (System.currentTimeMillis() - Painter.lastInputTime));
    	// The answer is judged only after 500 ms without a new digit; for example, typing 1 and
    	// then 2 within that time is read as 12, but a longer gap between them gives 1.
    	if((System.currentTimeMillis() - Painter.lastInputTime) > 500 && Painter.displayText.length() > 0) {
			int typedCount = Integer.parseInt(Painter.displayText);
			
			if (typedCount == Painter.litCount) {
				GameConfig.advanceTurn(true);
				// flashCountGame adopts nextState, so the result goes through setState.
				setState(7);
			} else {
				GameConfig.advanceTurn(false);
				setState(8);
				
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
        Painter.patternIndex = 0;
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
        Painter.columns = Painter.levelColumnCounts[GameConfig.level];
        Painter.gridRows = Painter.levelRowCounts[GameConfig.level];
        Painter.blinkTime = Painter.levelBlinkTimes[GameConfig.level];
        Painter.itemCount = Painter.levelPatternCounts[GameConfig.level];
        Painter.gridCellCount = Painter.columns * Painter.gridRows;
        Painter.cellStates = new int[Painter.itemCount][Painter.gridCellCount];
        // Picks a target from itemCount to 15; with itemCount 4 the modulo is 12, so values run
        // from 4 to 15. itemCount must be at most 15, because 16 makes the modulo divide by zero.
        int maxOnes = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (15 - Painter.itemCount + 1) + Painter.itemCount;
        Painter.litCount = 0;
        for (int i = 0; i < Painter.itemCount; ++i) {
            // Each item starts with one lit cell, so litCount starts at itemCount, which never
            // exceeds maxOnes.
            Painter.cellStates[i][0] = 1;
            ++Painter.litCount;
        }
        for (int i = 0; i < Painter.itemCount; ++i) {
            for (int j = 1; j < Painter.gridCellCount; ++j) {
                if (Painter.litCount == maxOnes) {
                    break;
                }
                // Lights the remaining cells on fair coin flips until the target is reached; if
                // the flips run out first, litCount ends below maxOnes, and litCount remains the
                // answer that is checked.
                if ((GameConfig.random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 1) {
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
            for (int k = 0; k < Painter.gridCellCount; ++k) {
                final int temp = Painter.cellStates[j][k];
                final int rnd = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (Painter.gridCellCount - 1 - 0 + 1) + 0;
                Painter.cellStates[j][k] = Painter.cellStates[j][rnd];
                Painter.cellStates[j][rnd] = temp;
            }
            final int[] buffer = Painter.cellStates[j];
            final int rnd2 = (GameConfig.random.nextInt() & Integer.MAX_VALUE) % (Painter.itemCount - 1 - 0 + 1) + 0;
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

/*
 * Runs two number-answer mini-games and prepares a star-path round, all on static state shared
 * with GameConfig. flashCountGame and headCountGame are each driven by a phase number: 0 loads
 * tables from levels.dat and starts the screen, 1 advances a per-frame state machine keyed by
 * GameConfig.currentState, 2 draws that state, and 3 drops the loaded data. The first game flashes cell
 * patterns on a grid before asking for a typed number. The second sends waves of items past a
 * centre point and checks the player's count against a total it works out itself. The
 * constellation methods load star and path data, sort constellations into pools by path length,
 * and set up how much of a path is already revealed.
 */

   /**
    * Prefix joined to every resource name passed to ResourceReader and getResourceAsStream.
    */

   /**
    * Frames spent in the current state of headCountGame; every state change resets it to 0, and
    * state 9 uses 0 to run its one-time setup.
    */

   static byte[] headCountLevels;

   static int stage;

   /**
    * Total computed on the first frame of state 9 and compared with the parsed input.
    */

   /**
    * Digits typed in state 9, capped at two characters.
    */

   /**
    * Time of the last digit; the answer is judged 500 ms after it.
    */


   static boolean[][] grid;

   static int[] curCell;

   static int selected;

   static int mode = 0;





   static byte[] sizeData;

   static byte[] countData;

   static byte[] timeData;


   static int[][] layout;

   static int[] order;

   static int spacing;

   static int margin;

   static int cellSize;

   static byte[] levelPatternCounts;

   static byte[] levelColumnCounts;

   static byte[] levelRowCounts;

   static short[] levelBlinkTimes;



   /**
    * Number of patterns flashed in state 4 before input is asked for.
    */


   /**
    * Milliseconds each pattern stays lit; a 500 ms dark gap follows it.
    */
   static int blinkTime;

   /**
    * Index of the pattern now flashing, used as the first index into cellStates.
    */

   static int blinkCounter;

   static long flashStart;

   static long stateStart;

   /**
    * Indexed [pattern][cell]; a value of 1 draws the lit piece while flashOn is set.
    */


   static String headerText;

   static boolean flashOn;

   static boolean waiting;

   static int minWaves;

   static int maxWaves;

   static int minWaveSize;

   static int maxWaveSize;

   static int maxColorIndex;

   static int maxDelay;

   /**
    * Pixels added to an item's x position on each tick of state 4.
    */
   static int speed;

   static byte[] minWavesByLevel;

   static byte[] maxWavesByLevel;

   static byte[] minWaveSizeByLevel;

   static byte[] maxWaveSizeByLevel;

   static byte[] maxColorIndexByLevel;

   static short[] rangeDataF;

   static short[] maxDelayByLevel;

   static byte[] speedByLevel;

   static int constellationItemNum;

   static String[] constellationNames;

   static int drawStartIndex;

   static int TOTAL_ANIMATION;

   static int currentStar;

   static int nextState;

   static int lastStar;

   static boolean[] drawnEdges;

   static boolean[] visibleStars;

   static boolean[] pathStars;

   /**
    * Constellation indices grouped by path length; poolByLength[n] is null when no path has n
    * stars.
    */
   static int[][] poolByLength;

   /**
    * Next read position within each length pool, advanced cyclically by nextFromPool.
    */
   static int[] poolCursor;

   static int wantedPathLength;

   static int roundPathLength;

   static byte[] lvlData3;

   static byte[] lvlData4;

   static byte[] mathData;

   static byte[] currentLevelData;

   static boolean TIMER_ROUND2;

   static boolean DEBUG_MODE;

   static int minorWeight = 26870; // 0.41 in 16.16: a star's distance is about max + 0.41 * min of its offsets

   static int majorWeight = 65536;

   /**
    * Outside states 7, 8 and 9 the grid shows the current flash pattern; in those states it is
    * drawn blank under the answer box.
    */
   final static void drawBoard() {
      if (GameConfig.currentState != 9 && GameConfig.currentState != 8 && GameConfig.currentState != 7) {
         if (flashOn) {
            for (int cell = 0; cell < gridCellCount; cell++) {
               // Cells are 37 px apart: with columns 4, cell 6 is column 2, row 1, so it is drawn
               // at boardX+74, boardY+37.
               int column = cell % columns;
               int row = cell / columns;
               if (cellStates[patternIndex][cell] == 1) GameConfig.sprites[0].drawFrame(GameConfig.graphics, 1, boardX + 37 * column, boardY + 37 * row, 0, 0, 0); else GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, boardX + 37 * column, boardY + 37 * row, 0, 0, 0);
            }
         } else {
            // Between flashes every cell uses the unlit piece, so no pattern is visible.
            for (int cell = 0; cell < gridCellCount; cell++) {
               int column = cell % columns;
               int row = cell / columns;
               GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, boardX + 37 * column, boardY + 37 * row, 0, 0, 0);
            }
         }
         if (GameConfig.currentState != 7 && GameConfig.currentState != 8) {
            GameConfig.fonts[0].setPalette(6);
            drawTextAt(GameConfig.text[525], 240, 3 * (9 + GameConfig.fonts[0].lineSpacing));
         }
      } else {
         for (int cell = 0; cell < gridCellCount; cell++) {
            int column = cell % columns;
            int row = cell / columns;
            GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, boardX + 37 * column, boardY + 37 * row, 0, 0, 0);
         }
         drawSlot(0, 260, 240, false, false, false);
         GameConfig.fonts[0].setPalette(6);
         drawTextAt(headerText, 240, 3 * (9 + GameConfig.fonts[0].lineSpacing));
         GameConfig.graphics.setColor(0);
         // Black fill clears the answer area before the digits are drawn over it.
         GameConfig.graphics.fillRect(94, 265, 52, 31);
         GameConfig.fonts[7].setPalette(3);
         GameConfig.fonts[7].drawString(GameConfig.graphics, displayText, 120, 273, 17);
         // blinking cursor behind the typed digits
         if ((blinkCounter & 3) < 2 && displayText.length() < 2) {
            GameConfig.fonts[7].measure(displayText);
            // Cursor starts half a character left of the text centre at x 120, moves 7 further
            // left when nothing is typed, and after one digit moves right 10 for "1" or 17 for any
            // other digit.
            int posX = 120 - BitmapFont.textWidth / 2;
            if (displayText.length() == 0) posX -= 7; else for (int i = 0; i < displayText.length(); i++) {
               if (displayText.substring(i, 1).compareTo("1") == 0) posX += 10; else posX += 17;
            }
            GameConfig.graphics.setColor(0x00FFFFFF);
            GameConfig.graphics.drawLine(posX, 292, posX + 14, 292);
            return;
         }
      }
   }

   public final static void flashCountGame(int phase) {
      if (phase == 0) {
         // One flag slot acts as the splash-screen timer for state 1.
         GameConfig.flags = new int[1];
         GameConfig.startLevel();
         try {
            levelPatternCounts = ResourceReader.readBytes(pathSeparator + "levels.dat", 7755, 100);
            levelColumnCounts = ResourceReader.readBytes(pathSeparator + "levels.dat", 7855, 100);
            levelRowCounts = ResourceReader.readBytes(pathSeparator + "levels.dat", 7955, 100);
            levelBlinkTimes = ResourceReader.readShorts(pathSeparator + "levels.dat", 8055, 100);
         } catch (Exception e) { }
         GameConfig.prepareCountdown(2, 0);
         // Starts the timer high; each timeout in phase 1 resets it to 0, so state 1 then waits
         // again.
         GameConfig.flags[0] = 4000 - 1;
      }

      if (phase == 1) {
         blinkCounter++;
         // currentState follows nextState every frame, so a new state chosen during a frame takes
         // effect on the next one.
         GameConfig.currentState = GameConfig.nextState;
         if(GameConfig.currentState != 1){
          // When the timer reports true, play returns to the splash state with its timer cleared.
          if(GameConfig.updateTimer(true)){
           GameConfig.nextState=1;
           GameConfig.currentState=1;
           GameConfig.flags[0]=0;
           GameConfig.setSoftKeys(-5,-5);
           GameConfig.stopTimer();
          }
          GameConfig.updateHold();
         }
         switch (GameConfig.currentState) {
           case 0:
            if(GameConfig.anyKeyPressed())
              setState(2);
            break;
           case 1:
            // State 1 idles until the timer reaches 1500 or a key is down or repeating, and only
            // then calls finishGame.
            GameConfig.flags[0] += GameConfig.frameDelta;
            if(GameConfig.flags[0]<1500){
              if((GameConfig.keysDown|GameConfig.keysRepeat)==0)
                break;
            }
            GameConfig.finishGame();
            break;
           case 2:
            if(GameConfig.updateIntro())
              setState(3);
            break;
           case 3:
            // A fresh grid is built, followed by a 500 ms blank pause before the first flash.
            buildGrid();
            waiting = true;
            flashOn = false;
            stateStart = System.currentTimeMillis();
            setState(4);
            break;
           case 4:
            if(waiting) {
            // Timeline for one pattern with blinkTime 800: lit from 0 to 800 ms after flashStart,
            // dark until 1300 ms, then patternIndex moves on and the clock restarts.
            if (System.currentTimeMillis() - stateStart > 500L) {
              flashOn = true;
              blinkCounter = 0;
              waiting = false;
              flashStart = System.currentTimeMillis();
            }
          }else{
            if(System.currentTimeMillis()-flashStart>blinkTime)
              flashOn=false;
            if(System.currentTimeMillis()-flashStart>(blinkTime+500)) {
              flashOn=true;
              blinkCounter = 0;
              patternIndex++;
              flashStart=System.currentTimeMillis();
            }
            // After the last pattern the board goes dark and input starts; patternIndex returns to
            // 0 so the next grid replays from its first pattern.
            if(patternIndex==itemCount){
              flashOn=false;
              GameConfig.holdTime=0;
              setState(9);
              headerText = GameConfig.text[524];
              patternIndex=0;
            }
          }
            break;
           case 7:
           case 8:
            // Once the result animation ends, a new grid is built.
            if(GameConfig.updateFlash()){
              setState(3);
            }
            break;
           case 9:
            checkDigitTimeout();
            break;
           default:
            break;
         }
        }

      if (phase == 2) {
         GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[11]);
         GameConfig.drawTimer();
         // The board draws for every state except 0, 1 and 2; the result box in states 7 and 8 is
         // drawn over it.
         if (GameConfig.currentState != 2 && GameConfig.currentState != 1 && GameConfig.currentState != 0 || GameConfig.currentState == 7 || GameConfig.currentState == 8) {
           drawBoard();
         } else if (GameConfig.currentState == 1) {
           GameConfig.drawTimeUp();
         } else if (GameConfig.currentState == 0) {
           GameConfig.drawInstructions(false);
         } else {
           GameConfig.drawNumberBox(GameConfig.introTimer);
         }
         if(GameConfig.currentState==7) GameConfig.drawResultBox(true);
         else if(GameConfig.currentState==8) GameConfig.drawResultBox(false);
         if(GameConfig.currentState>0) GameConfig.drawHud();
      }
      if (phase == 3) {
         levelPatternCounts = null;
         levelColumnCounts = null;
         levelRowCounts = null;
         levelBlinkTimes = null;
         cellStates=null;
         BitmapFont.clearCache();
      }
   }

   public final static void headCountGame(int phase) {
      if (phase == 0) {
         // Flag layout: [1] splash timer, [2] wave count, [3] current wave, [4+w] items in wave w,
         // [10+w] items in wave w left on the board at centre, [20+i] item x, [30+i] item colour
         // or -1, [40+i] item row, [50+c] items per colour, [60+i] item phase, [70+i] pause time,
         // [80] items paused this tick.
         GameConfig.flags = new int[81];
         GameConfig.startLevel();
         GameConfig.executeCommand(2);
         try {
            headCountLevels = ResourceReader.readBytes(pathSeparator + "levels.dat", 12281, 99);
            minWavesByLevel = ResourceReader.readBytes(pathSeparator + "levels.dat", 12380, 99);
            maxWavesByLevel = ResourceReader.readBytes(pathSeparator + "levels.dat", 12479, 99);
            minWaveSizeByLevel = ResourceReader.readBytes(pathSeparator + "levels.dat", 12578, 99);
            maxWaveSizeByLevel = ResourceReader.readBytes(pathSeparator + "levels.dat", 12677, 99);
            maxColorIndexByLevel = ResourceReader.readBytes(pathSeparator + "levels.dat", 12776, 99);
            rangeDataF = ResourceReader.readShorts(pathSeparator + "levels.dat", 12875, 99);
            ResourceReader.readBytes(pathSeparator + "levels.dat", 13073, 99);
            maxDelayByLevel = ResourceReader.readShorts(pathSeparator + "levels.dat", 13172, 99);
            speedByLevel = ResourceReader.readBytes(pathSeparator + "levels.dat", 13370, 99);
         } catch (Exception e) { }
         GameConfig.flags[0] = 0;
         GameConfig.prepareCountdown(2, 0);
         GameConfig.flags[1] = (4000 - 1);
         GameConfig.setSoftKeys(-5, -5);
      }

      if (phase == 1) {
        GameConfig.currentState = GameConfig.nextState;
        if(GameConfig.currentState != 1){
          // The timer call is told whether the answer state 9 is active.
          if(GameConfig.updateTimer(GameConfig.currentState==9)){
            GameConfig.nextState=1;
            GameConfig.currentState=1;
            GameConfig.flags[1]=0;
            GameConfig.setSoftKeys(-5,-5);
            GameConfig.stopTimer();
         }
        GameConfig.updateHold();
        }
        switch (GameConfig.currentState) {
           case 0:
            if(GameConfig.anyKeyPressed())
              GameConfig.nextState=2;
            break;
           case 1:
            GameConfig.flags[1] += GameConfig.frameDelta;
            if(GameConfig.flags[1]<1500){
              if((GameConfig.keysDown|GameConfig.keysRepeat)==0)break;
            }
            GameConfig.finishGame();
            break;
           case 2:
            if(GameConfig.updateIntro()){
              GameConfig.nextState=3;
              tickCount = 0;
              // Returning skips the tickCount increment at the end, so the next state starts on
              // tick 0.
              return ;
            }
            break;
           case 3: {
            // Level mapped to a table row: level 50 with 99 entries gives 50*99/100 + 1 = 50.
            byte round = (byte) (GameConfig.level * minWavesByLevel.length / 100 + 1);
            minWaves = interpolateByte(round, headCountLevels, minWavesByLevel);
            maxWaves = interpolateByte(round, headCountLevels, maxWavesByLevel);
            minWaveSize = interpolateByte(round, headCountLevels, minWaveSizeByLevel);
            maxWaveSize = interpolateByte(round, headCountLevels, maxWaveSizeByLevel);
            maxColorIndex = interpolateByte(round, headCountLevels, maxColorIndexByLevel);
            interpolateShort(round, headCountLevels, rangeDataF);
            maxDelay = interpolateShort(round, headCountLevels, maxDelayByLevel);
            speed = interpolateByte(round, headCountLevels, speedByLevel);
            // Wave count is drawn uniformly from minWaves to maxWaves inclusive: minWaves 2 and
            // maxWaves 4 give nextInt % 3 + 2, so 2 to 4.
            if(maxWaves > minWaves) GameConfig.flags[2] = ((GameConfig.random.nextInt() & 0x7fffffff)%(maxWaves + 1- minWaves))+ minWaves; else GameConfig.flags[2] = minWaves;
            for(int i = 0;i < GameConfig.flags[2];i++){
              // Each wave's item count is drawn the same way, from minWaveSize to maxWaveSize
              // inclusive.
              if(maxWaveSize > minWaveSize) GameConfig.flags[4+i] = ((GameConfig.random.nextInt() & 0x7fffffff)%(maxWaveSize + 1-minWaveSize))+minWaveSize; else GameConfig.flags[4+i] = minWaveSize;
            }
            GameConfig.flags[3] = 0;
            GameConfig.nextState = 10;
            tickCount = 0;
          // -1 marks a colour as unused this round; case 10 turns it into a count the first time
          // that colour is placed.
          for(int i = 0;i < 5;i++)
            GameConfig.flags[50+i] = -1;
          inputText = "";
            return ;
           }

           case 4: {
          int finishedItems = 0;
          // Recounted every tick; a non-zero value makes the draw step animate the centre sprite.
          GameConfig.flags[80] = 0;
          // An item is finished once it is removed (colour -1) or has left past x 304 in phase 2.
          for(int i = 0; i < GameConfig.flags[4+GameConfig.flags[3]];i++)
            if(GameConfig.flags[30+i] == -1 ) finishedItems++;
            else{
              if(GameConfig.flags[60+i]!=1){
                // Phase 0 moves right; phase 1 is held still at the centre.
                GameConfig.flags[20+i] += speed;
                // At x 120 the item is snapped to the centre and a roll from 0 to 99 runs: 26 to
                // 99 removes it, while 0 to 25 leaves it on the board and records it in the wave's
                // and its colour's tallies.
                if(GameConfig.flags[60+i]==0 && GameConfig.flags[20+i] >= 120){
                  GameConfig.flags[20+i] = 120;
                  int r =((GameConfig.random.nextInt() & 0x7fffffff)%100)+ 0;
                  if(r > 25){
                    GameConfig.flags[30+i] = -1;
                  }else{
                    GameConfig.flags[10+GameConfig.flags[3]]++;
                    int num = GameConfig.flags[30+i];
                    GameConfig.flags[50+num]--;
                  }

                // The item then pauses, whichever branch the roll took.
                GameConfig.flags[60+i] = 1;
                }else if(GameConfig.flags[60+i]==2 && GameConfig.flags[20+i] > 304) finishedItems++;
              }else{
                GameConfig.flags[70+i] += 16;
                // The pause lasts until 16 per tick exceeds maxDelay; the item then enters phase 2
                // and moves on.
                if(GameConfig.flags[70+i] > maxDelay) GameConfig.flags[60+i] = 2; else GameConfig.flags[80]++;
              }
            }
            // The wave ends when all its items are finished; the next wave is set up in state 10,
            // or after the last wave the answer is asked for in state 9.
            if(finishedItems == GameConfig.flags[4+GameConfig.flags[3]]){
              GameConfig.flags[3]++;
              if(GameConfig.flags[3] >= GameConfig.flags[2]){
                GameConfig.holdTime=0;
                GameConfig.nextState = 9;
                tickCount=0;
              }else{
                GameConfig.nextState = 10;
                tickCount = 0;
              }
            return ;
            }

            break;
           }
           case 10: {

          // Sets up the items of the wave that flags[3] points at.
          int num = GameConfig.flags[4+GameConfig.flags[3]];
          int[] shuffledColors =  shuffledIndices(0,5,5);
          for(int i = 0; i < num;i++){
            // Items start off-screen, spaced 72 px apart: item 0 at -64, item 1 at -136, item 2 at
            // -208.
            GameConfig.flags[20+i] = -i * 72 - 64;
            // Colour is taken from the first maxColorIndex+1 entries of the shuffled index list.
            int color = shuffledColors[((GameConfig.random.nextInt() & 0x7fffffff)%(maxColorIndex + 1-0))+0];
            GameConfig.flags[30+i] = color;
            // Row 0 to 3, drawn at y 62 + row*29.
            GameConfig.flags[40+i] = ((GameConfig.random.nextInt() & 0x7fffffff)%4)+0;
            GameConfig.flags[60+i] = 0;
            GameConfig.flags[70+i] = 0;
            if(color != -1){
              if(GameConfig.flags[50 + color] == -1) GameConfig.flags[50 + color] = 0;
              GameConfig.flags[50 + color]++;
            }
          }

          GameConfig.flags[10+GameConfig.flags[3]] = 0;
          GameConfig.nextState = 4;
          tickCount = 0;
          return ;
           }

           case 7:
            if(GameConfig.updateFlash()){
                GameConfig.nextState = 3;
                tickCount = 0;
                return ;
            }
            break;
           case 8:
            if(GameConfig.updateFlash()){
                GameConfig.nextState = 3;
                tickCount = 0;
                return ;
            }
            break;
           case 9:
            if(tickCount == 0){
              // Answer is the sum over waves of items minus items left on the board: waves of 3
              // and 4 items with 1 and 2 left give (3-1)+(4-2) = 4.
              int c = 0;
              for(int i = 0; i < GameConfig.flags[2];i++){
                c += GameConfig.flags[4+i];
                c -= GameConfig.flags[10+i];
              }

            expectedAnswer = c;

            inputText = "";
            lastTime = 0;
            // Setup frame only; reading digits begins on the next tick.
            break;
          }
          for(int i = 0; i <= 9;i++){
            // Bit i of keysDown stands for digit i; a third digit is ignored.
            if((GameConfig.keysDown&(1<<i)) != 0 && inputText.length() < 2){
              GameConfig.keysDown = 0;
              inputText = inputText + (char)('0' + i);
              lastTime = System.currentTimeMillis();
            }
          }
          // Once a digit has been entered and 500 ms pass without another, the number is judged
          // and the turn is scored.
          if(System.currentTimeMillis() - lastTime > 500){
            if(inputText != ""){
              int typedCount = Integer.parseInt(inputText);
              if(typedCount == expectedAnswer){
                GameConfig.nextState = 7;
                GameConfig.advanceTurn(true);
                tickCount = 0;
              }else{
                GameConfig.nextState = 8;
                GameConfig.advanceTurn(false);
                tickCount = 0;
              }
            }
          }
            break;
           default:
            break;
         }
         tickCount += 1;
         }

      if (phase == 2) {
         GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[6]);
         if(GameConfig.currentState == 0){
            GameConfig.drawInstructions(false);return;
          }
         GameConfig.drawTimer();

         if(GameConfig.currentState != 2)   GameConfig.sprites[1].drawFrame(GameConfig.graphics, 0, 120, 50, 0, 0, 0);
         // Items are drawn only after state 4 has run once, so their positions from state 10 are
         // not shown before they move.
         if(GameConfig.currentState == 4 && tickCount > 0) {
          for(int i = 0;i < GameConfig.flags[4+GameConfig.flags[3]];i++){
            if(GameConfig.flags[30+i] >= 0){
              GameConfig.sprites[1].drawFrame(GameConfig.graphics, 1, GameConfig.flags[20+i], 62 + GameConfig.flags[40+i]*29, 0, 0, 0);
              // Palette is chosen by the item's colour index.
              GameConfig.sprites[0].setPalette(GameConfig.flags[30+i]);
              GameConfig.sprites[0].drawFrame(GameConfig.graphics, 0, GameConfig.flags[20+i], 62 + GameConfig.flags[40+i]*29, 0, 0, 0);
            }
          }
         }
         if(GameConfig.currentState != 2) {
         // The centre sprite shows a still frame when no item is paused and otherwise cycles its
         // frames with tickCount.
         if(GameConfig.flags[80]==0)
         GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 0, 0, 120, 50, 0, 0, 0); else
         GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 1, (int)(tickCount % GameConfig.sprites[1].getFrameCount(1)), 120, 50, 0, 0, 0);
         }
         // The answer box appears from state 3 onward.
         if(GameConfig.currentState>=3){
           drawSlot(0, 255, 240, false, false, false);
           GameConfig.graphics.setColor(0);
           GameConfig.graphics.fillRect(93, 261, 52, 31);
           GameConfig.fonts[7].setPalette(3);
           GameConfig.fonts[7].drawString(GameConfig.graphics, inputText, 120,266 , 17);
         }
         if(GameConfig.currentState==9){
           GameConfig.fonts[0].setPalette(6);
           drawTextAt(GameConfig.text[215] , 225, BitmapFont.textHeight +4 );
           // blinking cursor behind the typed digits
           if((tickCount & 3) < 2 && inputText.length() < 2){
                GameConfig.fonts[7].measure(inputText);
                int cursorX = 120 - BitmapFont.textWidth/2;
                if(inputText.length() == 0)cursorX  -= 7;
                else for(int i = 0;i < inputText.length();i++){
                  if(inputText.substring(i,1).compareTo("1") == 0) cursorX  += 10;
                  else cursorX  += 17;
                }
                GameConfig.graphics.setColor(0xFFFFFF);
                GameConfig.graphics.drawLine(cursorX, 288, cursorX+14, 288);
            }
          }else {
           if(GameConfig.currentState==1)
            GameConfig.drawTimeUp();
           else if(GameConfig.currentState==2)
            GameConfig.drawNumberBox(GameConfig.introTimer);
           else if(GameConfig.currentState==7)
            GameConfig.drawResultBox(true);
           else if(GameConfig.currentState==8)
            GameConfig.drawResultBox(false);
         }
         if(GameConfig.currentState > 0)
          GameConfig.drawHud();
      }
      if (phase == 3) {
         minWavesByLevel = null;
         maxWavesByLevel = null;
         minWaveSizeByLevel = null;
         maxWaveSizeByLevel = null;
         maxColorIndexByLevel = null;
         rangeDataF = null;
         maxDelayByLevel = null;
         speedByLevel = null;
         BitmapFont.clearCache();
      }
   }

   final static void showRandomStars(int constellation, int count) {
      // Counts the stars that are still hidden, and caps the request at that count so the random
      // loop below always ends.
      int hiddenCount = 0;
      for (int i = 0; i < nodeCol[constellation].length; i++) {
        if (!visibleStars[i]) hiddenCount++;
      }
      if (count > hiddenCount) count = hiddenCount;
      while (count > 0) {
         // Picks are drawn over all stars and retried whenever they land on one already visible:
         // with 10 stars, 4 visible and a request of 8, exactly 6 new stars are shown.
         int ridx = ((GameConfig.random.nextInt() & 0x7fffffff)%(nodeCol[constellation].length - 1 - 0 + 1))+0;
         if (!visibleStars[ridx]) {
            visibleStars[ridx] = true;
            count--;
         }
      }
   }

   private static void setupStarRound() throws RuntimeException {
      resetStarRound();
      // Wanted path length is one more than the table value for the next level.
      wantedPathLength = 1 + interpolateByte((byte)(GameConfig.level+1),starPathLevels,pathLengthByLevel);
      currentIndex = nextFromPool(wantedPathLength);
      // If no pool exists at or above the wanted length, the search restarts from roundPathLength,
      // which resetStarRound has set to 0, so it then takes the shortest available pool; the clamp
      // below keeps drawStartIndex on that shorter path.
      if(currentIndex == -1) currentIndex = nextFromPool(roundPathLength);
      roundPathLength = wantedPathLength;
      byte openEdges= interpolateByte((byte)(GameConfig.level+1),starPathLevels,openEdgesByLevel);
      // drawStartIndex is the path position where drawing starts; the clamp keeps it on the last
      // star at most.
      drawStartIndex = roundPathLength - openEdges - 1;
      if(drawStartIndex > constellationStars[currentIndex].length -1) drawStartIndex = constellationStars[currentIndex].length -1;
      drawnEdges = new boolean[constellationStars[currentIndex].length];
      visibleStars = new boolean[nodeCol[currentIndex].length];
      pathStars = new boolean[nodeCol[currentIndex].length];
       // Every path star is shown and marked as on the path; edges before drawStartIndex count as
       // drawn, and stars up to and including drawStartIndex get state 2.
       for(int i = 0;i < constellationStars[currentIndex].length;i++){
        visibleStars[constellationStars[currentIndex][i]] = true;
        pathStars[constellationStars[currentIndex][i]] = true;
        if(i >= drawStartIndex ){
          if(i == drawStartIndex) {setNodeState(constellationStars[currentIndex][i],2);}
          drawnEdges[i] = false;
        }else{
          drawnEdges[i] = true;
          setNodeState(constellationStars[currentIndex][i],2);
        }
      }

      // Edges left to draw: a 7-star path with drawStartIndex 3 leaves 3 (stars 3-4, 4-5 and 5-6).
      remaining = constellationStars[currentIndex].length-drawStartIndex-1;
      cursorNode = constellationStars[currentIndex][drawStartIndex];
      lastTarget = cursorNode;
      // show dots in area
      showRandomStars(currentIndex, interpolateByte((byte)(GameConfig.level+1),starPathLevels,extraStarsByLevel));
      updateNeighbors();
      cursorState = 2;
      TIMER_ROUND2 = true;
      // Holding key bit 0x400 while the round is set up turns on showConstellationName.
      if((GameConfig.keysRepeat&0x400)!=0) showConstellationName = true;
   }

   // index of the path edge joining the two stars, or -1
   final static int findAdjacentIndex(int from,int to){
     int pathLength = constellationStars[currentIndex].length;
     for(int i = 0;i < pathLength;i++) {
        if(constellationStars[currentIndex][i] == from){
          // Edge i joins path[i] and path[i+1], so with path {5,2,9}, going from 9 to 2 returns 1.
          if(i + 1 < pathLength && constellationStars[currentIndex][i+1] == to) return i;
          if(i > 0 && constellationStars[currentIndex][i-1] == to) return i - 1;
        }
      }
      return -1;
   }

   final static void setStarPathState(int state) {
      GameConfig.nextState = state;
   }

   final static void loadConstellations() throws IOException {
       int maxPathLength =0;
       int maxStarCount = 0;
        // Layout: a count byte, then for each constellation a zero-terminated name, a star count,
        // one packed byte per star, a path length, and one star index byte per path step.
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(pathSeparator + "constellations.dat"));
        int count = dis.readUnsignedByte();
        constellationNames = new String[count];
        nodeCol = new byte[count][];
        nodeRow = new byte[count][];
        constellationStars = new int[count][];
        for(int i = 0;i < count;i++){
            constellationNames[i] = new String();
            byte ch;
          while((ch=dis.readByte())!=0){
            constellationNames[i] = constellationNames[i] + (char)ch;
          }
            int length = dis.readUnsignedByte();
            nodeCol[i] = new byte[length];
            nodeRow[i] = new byte[length];
            // Largest star count, used to size nodeStates and nodeTimers.
            if(length > maxStarCount){
              maxStarCount = length;
            }
            // each star packs x in the high nibble and y in the low nibble
            for(int j = 0;j < length;j++){
                int packed=dis.readUnsignedByte();
                nodeCol[i][j] = (byte)(packed>>4);
                nodeRow[i][j] = (byte)(packed&0xF);
            }
            length = dis.readUnsignedByte();
            constellationStars[i] = new int[length];
            // Longest path, used to size the pools.
            if(length > maxPathLength) maxPathLength = length;
            for(int j = 0;j < length;j++){
              constellationStars[i][j] = dis.readUnsignedByte();
            }
        }
        constellationItemNum = nodeCol.length;
        dis.close();
        poolByLength = new int[maxPathLength+1][];
        poolCursor = new int[maxPathLength+1];
        for(int i = 0;i < constellationItemNum;i++)
        poolCursor[constellationStars[i].length]++;
        for(int i = 1;i <= maxPathLength;i++)
          if(poolCursor[i] != 0){
            poolByLength[i] = new int[poolCursor[i]];
            for(int j = 0;j < poolCursor[i];j++)
              poolByLength[i][j] = -1;
          }
        // spread constellations over random free slots of their path-length pool
        for(int i = 0;i < constellationItemNum;i++)
        {
          int pathLength = constellationStars[i].length;
          int slot;
          // Retries until it hits an empty slot; this always succeeds because each pool is exactly
          // as large as the number of paths of that length.
          do slot = ((GameConfig.random.nextInt() & 0x7fffffff)%(poolCursor[pathLength]-1-0+1))+0;
          while(poolByLength[pathLength][slot] >= 0);
          poolByLength[pathLength][slot] = i;
        }
        // Counts are cleared so each entry can now act as the read cursor of its pool.
        for(int i = 1;i <= maxPathLength;i++)
        poolCursor[i] = 0;
        nodeStates = new int[maxStarCount];
        nodeTimers = new int[maxStarCount];
    }

   final static int nextFromPool(int minLength) {
        int constellation = -1;
        // Searches upward from the requested length to the first non-empty pool: with pools for
        // lengths 4 and 6, a request for 5 is served from pool 6.
        for(int i = minLength;i < poolByLength.length;i++)
        if(poolByLength[i] != null){
          // Returns the entry at the cursor and wraps the cursor, so repeated calls cycle through
          // the pool in its shuffled order.
          constellation = poolByLength[i][poolCursor[i]];
          poolCursor[i] = (poolCursor[i]+1)%poolByLength[i].length;
          break;
        }
        // -1 when no pool exists at or above the requested length.
        return constellation;
    }

   final static void resetStarRound() {
      drawnEdges = null;
      // Only the per-star arrays are kept and zeroed; the path arrays are rebuilt by
      // setupStarRound.
      for(int i = 0;i < nodeStates.length;i++) {
        nodeStates[i] = 0;
        nodeTimers[i] = 0;
      }
      visibleStars= null;
      pathStars = null;
      roundPathLength = 0;
      System.gc();
    }

    final static int approximateDistance(int x1, int y1, int x2, int y2){
      int  dx = Math.abs(x2 - x1);
      int  dy = Math.abs(y2 - y1);
      // XOR swap puts the smaller difference in dx: (0,0) to (8,3) gives dx 3 and dy 8, the same
      // as (0,0) to (3,8).
      if(dx > dy){dx ^= dy;dy ^= dx;dx ^= dy;}
      int r1 = intToFixed(dx);
      int r2 = intToFixed(dy);
      // Each difference is scaled by its own fixed-point weight (minorWeight for the smaller,
      // majorWeight for the larger), and the sum is converted back to an integer.
      return fixedToInt(fixedMul(minorWeight, r1) + fixedMul(majorWeight, r2));
  }

/*
 * Runs a timed board-graph round and a word-choice round, with shared static fields carrying all
 * state between calls. starPathGame is the entry point: phase 0 loads level data, phase 1
 * advances one frame of the sub-state held in GameConfig.currentState, phase 2 draws that sub-state,
 * and phase 3 drops the loaded arrays. In the board states a cursor hops between visible nodes
 * laid out on a 16-pixel grid offset to (24,40), using directional searches that skip lastTarget
 * and already locked connections. Confirming a node either animates one edge (state 5) or
 * replays the whole star path (state 6), then flashes a result (7 or 8) and starts a new round
 * (3). The word round builds length-indexed word buckets, shows hint words until a timer runs
 * out, then lets the player pick from choiceList.
 */
/**
 * Renders the board and HUD and runs the phase state machine.
 */

	// --- Fields. ---
	/**
	 * When set, drawStarBoard also prints the constellation name for currentIndex beside the
	 * message.
	 */
	static boolean showConstellationName;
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
	static byte[] starPathLevels;
	static byte[] pathLengthByLevel;
	static byte[] openEdgesByLevel;
	static byte[] extraStarsByLevel;
	static int titleSlide;
	static boolean introPending;
	/**
	 * Indexed by word length: entry n holds the upper-cased words with n characters, or null when
	 * no word has that length; buildWordIndex fills it on the first setupRound.
	 */
	static String[][] wordsByLength;
	static String[] hintLabels;
	static int[] hintX;
	static int[] hintY;
	static String[] choiceList;
	/**
	 * Index in choiceList of the answer that updateSelection accepts as a win.
	 */
	static int lastChoice;
	static boolean wordMode;
	/**
	 * False while the hint words are on screen; drawWordList sets it once scrollOffset is raised,
	 * switching to the choice list.
	 */
	static boolean choicesShown;
	static int timeLimit;
	static int timerElapsed;
	/**
	 * Zero when idle; updateSelection sets 1 on timeout, drawWordList then jumps it to -240 and
	 * halves it each frame (-120, -60 ... -1, 0), and confirming is only accepted back at 0.
	 */
	static int scrollOffset;

	/**
	 * Frames since GameConfig.currentState last changed; it is reset to -1 before the increment so the
	 * first frame of a state sees 0, which drawStarBoard uses for one-time setup.
	 */
	static int currentNode;
	static int[][] edgeIndices;
	static int[] edgeCounts;
	static int pairCount;
	static int[][] neighbors;
	static int cursorIndex = 0;
	static int[] nodeOrder;
	static int scaleFactor;
	static int currentIndex;
	static int remaining;
	/**
	 * Per-node animation row for sprite 14; nodeTimers holds the current frame within that row,
	 * and setNodeState resets it to 0.
	 */
	static int[] nodeStates;
	static int[] nodeTimers;
	static boolean stateFlag;
	/**
	 * Per constellation, the ordered star indices (into nodeCol) that form its path.
	 */
	static int[][] constellationStars;
	static byte[] iconGfx;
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
	static byte[] extraData;
	static byte[] colorData;
	static int loadedCount = 0;
	static long elapsedMillis;
	static long lastMillis;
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
	 * End point of the last dot drawPath placed; drawStarBoard draws the moving marker there.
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
	static byte[] bonusGfx;
	static byte[][] mazeCells;
	static int[][] distances;
	/**
	 * Per constellation, the grid column of each node; nodeRow holds rows, and the length of
	 * nodeCol[currentIndex] is taken as the node count.
	 */
	static byte[][] nodeCol;
	static byte[][] nodeRow;
	static int[][] pathTable;

	/**
	 * Returns the visible node other than lastTarget on the requested side of the cursor with the
	 * smallest approximateDistance value, or -1. Direction 0 needs a lower column and lower index,
	 * 1 a higher column and higher index, 2 a smaller row, 3 a larger row; ties keep the lower
	 * index because only a strictly smaller value replaces the best.
	 */
	static final int findNearestInDirection(int dir) {
	    int bestDist = Integer.MAX_VALUE;
	    int best = -1;
	    for (int candidate = 0; candidate < nodeCol[currentIndex].length; candidate++) {
	        if (!visibleStars[candidate] || candidate == lastTarget) continue;
	        switch (dir) {
	            case 0: if (candidate > cursorNode - 1 || nodeCol[currentIndex][candidate] >= nodeCol[currentIndex][cursorNode]) continue; break;
	            case 1: if (candidate < cursorNode + 1 || nodeCol[currentIndex][candidate] <= nodeCol[currentIndex][cursorNode]) continue; break;
	            case 2: if (nodeRow[currentIndex][candidate] >= nodeRow[currentIndex][cursorNode]) continue; break;
	            case 3: if (nodeRow[currentIndex][candidate] <= nodeRow[currentIndex][cursorNode]) continue; break;
	        }
	        int neighborIdx;
	        // A non-negative findAdjacentIndex result indexes drawnEdges; state 5 locks that entry
	        // when an edge finishes, so a candidate whose connection to lastTarget is already
	        // drawn is not offered.
	        if ((neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && drawnEdges[neighborIdx]) continue;
	        int dist = approximateDistance(nodeCol[currentIndex][cursorNode], nodeRow[currentIndex][cursorNode],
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
	    for (int candidate = 0; candidate < nodeCol[currentIndex].length; candidate++) {
	        if (!visibleStars[candidate] || candidate == lastTarget) continue;
	        int neighborIdx;
	        switch (dir) {
	            case 0: if (candidate > cursorNode - 1 || nodeCol[currentIndex][candidate] >= nodeCol[currentIndex][cursorNode]
	                || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && drawnEdges[neighborIdx]
	                ) continue; bestGap = Math.abs(nodeCol[currentIndex][cursorNode] - nodeCol[currentIndex][candidate]); break;
	            case 1: if (nodeCol[currentIndex][candidate] <= nodeCol[currentIndex][cursorNode] || candidate < cursorNode + 1 || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && drawnEdges[neighborIdx]
	                ) continue; bestGap = Math.abs(nodeCol[currentIndex][cursorNode] - nodeCol[currentIndex][candidate]); break;
	            case 2: if (nodeRow[currentIndex][candidate] >= nodeRow[currentIndex][cursorNode]
	                || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && drawnEdges[neighborIdx]) continue; bestGap = Math.abs(nodeRow[currentIndex][cursorNode] - nodeRow[currentIndex][candidate]); break;
	            case 3: if (nodeRow[currentIndex][candidate] <= nodeRow[currentIndex][cursorNode]
	                || (neighborIdx = findAdjacentIndex(candidate, lastTarget)) >= 0 && drawnEdges[neighborIdx]) continue; bestGap = Math.abs(nodeRow[currentIndex][cursorNode] - nodeRow[currentIndex][candidate]); break;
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
	static final void drawEdge(int from, int to, int color, boolean highlight, int percent) {
		byte fromX = nodeCol[currentIndex][from];
		byte fromY = nodeRow[currentIndex][from];
	    byte toX = nodeCol[currentIndex][to];
	    byte toY = nodeRow[currentIndex][to];
	    if (tickCount % 6L == 0L) pulseFrame++;
	    drawPath(GameConfig.graphics,
	        24 + fromX * 16 + 8, 40 + fromY * 16 + 8,
	        24 + toX * 16 + 8, 40 + toY * 16 + 8,
	        pulseFrame % 11, highlight, percent);
	}

	static final void setNodeState(int node, int state) { nodeStates[node] = state; nodeTimers[node] = 0; }
	static final int nodeScreenX(int node) { return 24 + 16 * nodeCol[currentIndex][node] + 8; }
	static final int nodeScreenY(int node) { return 40 + 16 * nodeRow[currentIndex][node] + 8; }

	/**
	 * Edges are drawn before nodes so nodes cover the line ends. States 4, 7 and 8 show every edge
	 * of the star path; states 5 and 9 show only locked edges; state 6 shows edges up to
	 * pathIndex.
	 */
	static final void drawStarBoard() {
	    int node; int x; int y;
	    for (node = 1; node < constellationStars[currentIndex].length; node++) {
	        if (GameConfig.currentState == 4 || GameConfig.currentState == 7 || GameConfig.currentState == 8
	            || GameConfig.currentState == 9 && drawnEdges[node - 1] || GameConfig.currentState == 5 && drawnEdges[node - 1]
	            || GameConfig.currentState == 6 && node <= pathIndex)
	            drawEdge(constellationStars[currentIndex][node - 1], constellationStars[currentIndex][node], 255, false, 100);
	    }
	    // In state 9 a full-length highlighted edge previews the link from lastTarget to the
	    // cursor.
	    if (GameConfig.currentState == 9) drawEdge(lastTarget, cursorNode, 16776960, true, 100);
	    // The segment being replayed is drawn only partway, using pathProgress as the percent to
	    // cover.
	    if (GameConfig.currentState == 6 && pathIndex < constellationStars[currentIndex].length - 1)
	        drawEdge(constellationStars[currentIndex][pathIndex], constellationStars[currentIndex][pathIndex + 1], 16776960, false, pathProgress);
	    if (GameConfig.currentState == 5) drawEdge(lastTarget, cursorNode, 16776960, false, pathProgress);

	    // Node frames advance only when 80 ms have passed, so animation speed does not depend on
	    // frame rate.
	    boolean tick = hasIntervalElapsed(80);
	    GameConfig.fonts[0].setPalette(6);
	    for (node = 0; node < nodeCol[currentIndex].length; node++) {
	        // Unchosen nodes are never drawn; in state 4 hidden nodes are skipped as well.
	        if (!visibleStars[node] || !pathStars[node] && GameConfig.currentState == 4) continue;
	        x = nodeScreenX(node); y = nodeScreenY(node);
	        int state; int idx;
	        if (GameConfig.currentState == 9 || GameConfig.currentState == 7 || GameConfig.currentState == 5 || GameConfig.currentState == 6) {
	            state = nodeStates[node]; idx = nodeTimers[node];
	            // When a node's frame index reaches its row length it wraps to 0; in state 9 a
	            // node in state 3 drops to state 2 after one full pass.
	            if (idx == GameConfig.fonts[14].getFrameCount(state)) {
	                if (state == 3 && GameConfig.currentState == 9) { setNodeState(node, 2); state = nodeStates[node]; }
	                nodeTimers[node] = idx = 0;
	            }
	            if (tick) nodeTimers[node]++;
	        } else { state = 2; idx = 0; }

	        GameConfig.fonts[14].drawFrameAt(GameConfig.graphics, state, idx, x, y, 0, 0, 0);
	        // State 3 adds five sparkle frames at random offsets: masking the sign bit and taking
	        // mod 61 gives 0..60, and subtracting 30 gives -30..30 pixels.
	        if (state == 3) {
	            for (int p = 0; p < 5; p++)
	                GameConfig.fonts[14].drawFrameAt(GameConfig.graphics, 5, p % GameConfig.fonts[14].getFrameCount(5),
	                    x + ((GameConfig.random.nextInt() & 0x7FFFFFFF) % 61 - 30), y + ((GameConfig.random.nextInt() & 0x7FFFFFFF) % 61 - 30), 0, 0, 0);
	        }
	        if (GameConfig.currentState == 9) {
	            String label = "";
	            if (node == upNeighbor) label = "4"; else if (node == rightNeighbor) label = "6";
	            else if (node == downNeighbor) label = "2"; else if (node == leftNeighbor) label = "8";
	            // The reference comparison holds because label is either that same empty literal
	            // or one of the digit literals.
	            if (label != "") GameConfig.fonts[0].drawString(GameConfig.graphics, label, x - 5, y - 1, 20);
	        }
	    }
	    if (GameConfig.currentState == 9) GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 0, animFrame % GameConfig.sprites[1].getFrameCount(0), nodeScreenX(cursorNode), nodeScreenY(cursorNode), 0, 0, 0);
	    if (GameConfig.currentState == 5 || GameConfig.currentState == 6 && pathIndex < constellationStars[currentIndex].length - 1)
	        GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 1, 0, lastLineX, lastLineY, 0, 0, 0);

	    // During the first 68 ticks of state 4 the bar shrinks from 240 px: at tick 34 the width
	    // is 240 - 240*34*22/1500 = 121, and at tick 68 it is 1. The early return skips the
	    // overlays used by states 9, 5 and 6.
	    if (GameConfig.currentState == 4 && tickCount <= 68L) {
	        GameConfig.setGradient(GameConfig.barTopColors[2], GameConfig.barBotColors[2], 0, (int)(240L - 240L * tickCount * 22L / 1500L), 32, 39, 1);
	        GameConfig.fillGradient();
	        GameConfig.fonts[0].setPalette(6);
	        if (tickCount == 0L) { GameConfig.fonts[0].measure(GameConfig.text[232]); titleSlide = 120; }
	        if (titleSlide < 120) titleSlide += 15; else titleSlide = 120;
	        drawTextAt(GameConfig.text[230], 275, 30);
	        return;
	    }
	    if (GameConfig.currentState == 9 || GameConfig.currentState == 5 || GameConfig.currentState == 6) {
	        if (GameConfig.currentState == 9 && tickCount == 0L) {
	            // introPending lets the text be measured only on the first entry into state 9;
	            // later entries just reset titleSlide.
	            if (introPending) { GameConfig.fonts[0].measure(GameConfig.text[233]); titleSlide = 120; introPending = false; }
	            else titleSlide = 120;
	        }
	        if (titleSlide < 120) titleSlide += 15; else titleSlide = 120;
	        drawTextAt(GameConfig.text[233], 275, 30);
	        if (showConstellationName)
	            GameConfig.fonts[0].drawString(GameConfig.graphics, constellationNames[currentIndex], titleSlide, 274, 1);
	    }
	}

	/**
	 * Places dots from the start point toward the target, covering percent of the line, and
	 * leaves lastLineX/lastLineY on the last dot placed. Shrinking the delta only sizes stepCount;
	 * dot positions use the full delta.
	 */
	static final void drawPath(Graphics graphics, int startX, int startY, int targetX, int targetY, int dotShift, boolean highlight, int percent) {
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
	    int stepLen = 100 / stepCount;
	    // Each dot sits at (i + dotShift) percent of the full delta, so percent 50 stops about
	    // halfway and the dotShift offset slides the dots between frames.
	    for (int i = 0; i < percent - stepLen; i += stepLen) {
	        lastLineX = startX + fixedToInt(fixedRound(fixedDiv((i + dotShift) * (targetX - startX), 100)));
	        lastLineY = startY + fixedToInt(fixedRound(fixedDiv((i + dotShift) * (targetY - startY), 100)));
	        GameConfig.sprites[0].drawFrame(graphics, highlight ? 1 : 0, lastLineX, lastLineY, 0, 0, 0);
	    }
	}

	public static final void starPathGame(int phase) {
	    // Reads four 99-byte blocks at consecutive offsets of levels.dat; any read or
	    // constellation load failure becomes a RuntimeException, which stops the game.
	    if (phase == 0) {
	        GameConfig.flags = new int[9]; GameConfig.startLevel();
	        GameConfig.flags[0] = 0;
	        try {
	            starPathLevels = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2166, 99);
	            pathLengthByLevel = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2265, 99);
	            openEdgesByLevel = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2364, 99);
	            extraStarsByLevel = ResourceReader.readBytes(new StringBuffer().append(pathSeparator).append("levels.dat").toString(), 2463, 99);
	        } catch (Exception error) { throw new RuntimeException("levels.dat not found"); }
	        try { loadConstellations(); } catch (Exception error) { throw new RuntimeException("constellations.dat not found"); }
	        // flags[3] starts at 3999, past the 1500 threshold used by state 1.
	        GameConfig.prepareCountdown(2, 0); GameConfig.flags[3] = 3999;
	    }
	    if (phase == 1) {
	        // A new state requested through nextState takes effect here at the start of a
	        // frame, and tickCount restarts at 0 for it.
	        if (GameConfig.currentState != GameConfig.nextState) { GameConfig.currentState = GameConfig.nextState; tickCount = -1L; }
	        tickCount += 1L;
	        if (tickCount % 3L == 0L) animFrame++;

	        if (GameConfig.currentState != 1) {
	            // When the round timer runs out, every state except 1 is forced to state 1 and the
	            // turn is finished.
	            if (GameConfig.updateTimer(GameConfig.currentState == 9)) {
	                GameConfig.nextState = 1; GameConfig.currentState = 1; GameConfig.flags[3] = 0;
	                GameConfig.setSoftKeys(-5, -5); GameConfig.stopTimer();
	            }
	            GameConfig.updateHold();
	        }

	        switch (GameConfig.currentState) {
	            case 0: if (GameConfig.anyKeyPressed()) setStarPathState(2); break;
	            // State 1 waits until 1500 accumulated frameDelta has passed or a key is down
	            // before calling finishGame.
	            case 1: GameConfig.flags[3] = (int)(GameConfig.flags[3] + GameConfig.frameDelta);
	                if (GameConfig.flags[3] < 1500 && (GameConfig.keysDown | GameConfig.keysRepeat) == 0) break;
	                GameConfig.finishGame(); break;
	            case 2: if (GameConfig.updateIntro()) setStarPathState(3); break;
	            // flags[2] is level * 9 / 100 in integer math; for example, level 50 gives 4.
	            case 3: GameConfig.flags[2] = GameConfig.level * 9 / 100; setupStarRound(); setStarPathState(4); break;
	            // Waits the same 68 ticks that the state-4 bar takes to empty.
	            case 4: if (tickCount > 68L) { GameConfig.holdTime = 0; setStarPathState(9); } break;
	            case 5:
	                // The single-edge animation takes two frames (50 then 100). On completion the
	                // cursor becomes lastTarget and that connection is locked, so later searches
	                // skip it.
	                if (pathProgress == 100) {
	                    lastTarget = cursorNode; cursorState = 2; nodeStates[cursorNode] = 3; drawnEdges[pathStart] = true;
	                    // When remaining reaches 0 the round is won, and every star gets state 3
	                    // with a random start frame from 0 to frameCount-1 so the sparkles are out
	                    // of phase.
	                    if (--remaining == 0) {
	                        setStarPathState(7); GameConfig.advanceTurn(true);
	                        for (int i = 0; i < constellationStars[currentIndex].length; i++) {
	                            nodeStates[constellationStars[currentIndex][i]] = 3;
	                            nodeTimers[constellationStars[currentIndex][i]] = (GameConfig.random.nextInt() & 0x7FFFFFFF) % (GameConfig.fonts[14].getFrameCount(3) - 1 - 0 + 1) + 0;
	                        }
	                    } else { updateNeighbors(); setStarPathState(9); }
	                } else pathProgress += 50;
	                break;
	            case 6:
	                // Replays each path segment over two frames from pathIndex to pathEnd, then
	                // shows result state 8.
	                if (pathProgress == 100) {
	                    if (pathIndex < pathEnd) { pathIndex++; pathProgress = 50; }
	                    else { setStarPathState(8); GameConfig.advanceTurn(false); }
	                } else pathProgress += 50;
	                break;
	            case 7: case 8:
	                // Negating flags[1] each frame alternates its sign until the flash finishes,
	                // then a new round starts in state 3.
	                GameConfig.flags[1] = -GameConfig.flags[1];
	                if (GameConfig.updateFlash()) { setStarPathState(3); GameConfig.flags[1] = 0; }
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
	                        pathStart = neighborIdx; pathEnd = neighborIdx; pathIndex = pathStart; pathProgress = 50; setStarPathState(5);
	                    } else {
	                        pathStart = 0; pathEnd = constellationStars[currentIndex].length - 1;
	                        pathIndex = 0; pathProgress = 50; setStarPathState(6);
	                    }
	                }
	                break;
	        }
	    }
	    if (phase == 2) {
	        GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[7]);
	        GameConfig.drawTimer();
	        // States 0 to 3 draw their own screens, and state 3 draws none of them; every other
	        // state draws the board.
	        if ((GameConfig.currentState == 2 || GameConfig.currentState == 1 || GameConfig.currentState == 0 || GameConfig.currentState == 3)
	            && GameConfig.currentState != 7 && GameConfig.currentState != 8) {
	            if (GameConfig.currentState == 1) GameConfig.drawTimeUp();
	            else if (GameConfig.currentState == 0) GameConfig.drawInstructions(false);
	            else if (GameConfig.currentState == 2) GameConfig.drawNumberBox(GameConfig.introTimer);
	        } else drawStarBoard();
	        if (GameConfig.currentState == 7) GameConfig.drawResultBox(true);
	        else if (GameConfig.currentState == 8) GameConfig.drawResultBox(false);
	        if (GameConfig.currentState > 0) GameConfig.drawHud();
	    }
	    // Drops every array loaded in phase 0 so they can be collected; phase 0 must run again
	    // before any board state.
	    if (phase == 3) {
	        resetStarRound();
	        nodeCol = null; nodeRow = null;
	        constellationNames = null; constellationStars = null;
	        pathTable = null; edgeCounts = null;
	        starPathLevels = null; pathLengthByLevel = null; openEdgesByLevel = null; extraStarsByLevel = null;
	        System.gc(); BitmapFont.clearCache();
	    }
	}
	/**
	 * The new state is only adopted at the next phase-1 frame; resetting timerElapsed restarts the
	 * word timer.
	 */
	static final void switchWordRoundState(int state) {
	    GameConfig.nextState = state; lastChoice = -1; timerElapsed = 0;
	}

	static final void updateWordRound() {
	    GameConfig.handleNavigation(1, choiceList.length);
	    // Confirming counts only after the choice list is shown and its scroll has settled at 0.
	    if ((GameConfig.keysDown & 262176) != 0 && scrollOffset == 0 && choicesShown) {
	        if (GameConfig.selectedIndex == correctChoice) { GameConfig.advanceTurn(true); switchWordRoundState(7); }
	        else { GameConfig.advanceTurn(false); switchWordRoundState(8); }
	    }
	    timerElapsed = (int)(timerElapsed + GameConfig.frameDelta);
	    // Timing out while the hints are shown raises scrollOffset to 1, which drawWordRound turns
	    // into the switch to the choice list.
	    if (timerElapsed > timeLimit && scrollOffset == 0 && !choicesShown) scrollOffset = 1;
	}

	/**
	 * Parses text[523] up to its first dot, so "120.0" gives 120; any parse failure returns 0,
	 * leaving no words indexed.
	 */
	static final int readWordCount() {
	    int count = 0;
	    try {
	        String text; int dot;
	        if ((dot = (text = GameConfig.text[523]).indexOf(".")) != -1) text = text.substring(0, dot);
	        count = Integer.parseInt(text);
	    } catch (Exception error) {}
	    return count;
	}

	/**
	 * Words are read in order starting at text[493].
	 */
	static final String getWordAt(int index) { return GameConfig.text[493 + index].toUpperCase(); }

	/**
	 * Picks a random word whose length lies between the level's minimum and maximum bucket, capped
	 * at the last bucket, and retries whenever it hits an empty bucket or an empty word.
	 */
	static final String randomWord() {
	    byte minIndex = interpolateByte((byte)(GameConfig.level + 1), wordLevels, minWordLengths);
	    byte maxIndex = interpolateByte((byte)(GameConfig.level + 1), wordLevels, maxWordLengths);
	    int cap = Math.min(wordsByLength.length - 1, maxIndex);
	    String word = null;
	    do {
	        int bucket = GameConfig.randomBetween(minIndex, cap);
	        if (wordsByLength[bucket] != null) {
	            int pick = GameConfig.randomBetween(0, wordsByLength[bucket].length - 1);
	            word = wordsByLength[bucket][pick];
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
	    wordsByLength = new String[maxLen][];
	    for (int i = 0; i < maxLen; i++) { int size; if ((size = buckets[i].size()) != 0) { wordsByLength[i] = new String[size]; buckets[i].copyInto(wordsByLength[i]); } }
	}

	static final void setupRound() {
	    String word;
	    if (wordsByLength == null) buildWordIndex();
	    GameConfig.randomBetween(3, 6);
	    byte itemCount = interpolateByte((byte)(GameConfig.level + 1), wordLevels, hintCounts);
	    GameConfig.randomBetween(3, itemCount);
	    int wordTotal = interpolateByte((byte)(GameConfig.level + 1), wordLevels, wordChoiceCounts);
	    wordMode = interpolateByte((byte)(GameConfig.level + 1), wordLevels, wordModeFlags) != 0;
	    timeLimit = interpolateByte((byte)(GameConfig.level + 1), wordLevels, wordTimeLimits) * 100;
	    choicesShown = false;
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

	    hintX = new int[itemCount]; hintY = new int[itemCount];
	    // Hint positions alternate between x 30..119 and 121..210, starting on a random side, with
	    // rows from y 100 spaced min(30, 190/n); for example, 8 hints are 23 px apart.
	    int k; for (int pos = 0, gap = Math.min(30, 190 / hintLabels.length), side = GameConfig.randomBetween(0, 1), i = 0; i < itemCount; i++) {
	        if (side == 0) { hintX[i] = GameConfig.randomBetween(30, 119); side = 1; }
	        else { hintX[i] = GameConfig.randomBetween(121, 210); side = 0; }
	        hintY[i] = 100 + i * gap;
	    }
	    // Selection starts mid-list; outside word mode wordTotal has been cut to at most the
	    // number of hints.
	    scrollOffset = 0; GameConfig.selectedIndex = wordTotal / 2;
	}

	static final void generateWordRound() { GameConfig.holdTime = 0; setupRound(); }

	/**
	 * Before the result, the timer bar shrinks from 240 px to 0 as timerElapsed reaches timeLimit
	 * (halfway gives 120), and hint words are clamped so half their width stays within x 30..210.
	 */
	static final void drawWordRound() {
	    if (!choicesShown) {
	        if (timerElapsed <= timeLimit) {
	            GameConfig.setGradient(GameConfig.barTopColors[2], GameConfig.barBotColors[2], 0, 240 - 240 * timerElapsed / timeLimit, 25, 30, 1);
	            GameConfig.fillGradient();
	        }
	        GameConfig.fonts[0].setPalette(6);
	        drawTextDefault(GameConfig.text[490], 60);
	        for (int i = 0; i < hintLabels.length; i++) {
	            int x = hintX[i]; int y = hintY[i];
	            GameConfig.fonts[3].measure(hintLabels[i]);
	            int textWidth = BitmapFont.textWidth;
	            int clampedX; int drawX = (clampedX = Math.min(Math.max(30 + textWidth / 2, x), 210 - textWidth / 2)) + scrollOffset * 0;
	            GameConfig.fonts[3].setPalette(4);
	            GameConfig.fonts[3].drawString(GameConfig.graphics, hintLabels[i], drawX, y + 0, 3);
	        }
	    } else {
	        // After the switch, choices are listed at x 50 from y 100 with the same spacing as the
	        // hints; in state 8 the correct choice is drawn in palette 1.
	        String prompt;
	        if (wordMode) prompt = GameConfig.text[491]; else prompt = GameConfig.text[492];
	        GameConfig.fonts[0].setPalette(6);
	        drawTextDefault(prompt, 60);
	        int x = 50 + scrollOffset * 0; int y = 100;
	        int gap = Math.min(30, 190 / hintLabels.length);
	        for (int i = 0; i < choiceList.length; i++) {
	            if (GameConfig.currentState == 8 && i == correctChoice) GameConfig.fonts[3].setPalette(1);
	            else GameConfig.fonts[3].setPalette(4);
	            GameConfig.fonts[3].drawString(GameConfig.graphics, choiceList[i], x, y + 0, 6);
	            if (GameConfig.selectedIndex == i) {
	                // timerElapsedTicks % 300 / 100 gives 0, 1 or 2, nudging the selection marker
	                // right by that many pixels.
	                int blink = GameConfig.timerElapsedTicks % 300 / 100;
	                int markerX = 30 + scrollOffset * 0;
	                GameConfig.fonts[10].drawFrame(GameConfig.graphics, 2, markerX + blink, y + 0, 0, 0, 0);
	            }
	            y += gap;
	        }
	    }
	    // Negative scrollOffset decays toward 0 by halving; a positive one marks the timeout, so
	    // the result list is shown and scrolling restarts from -240.
	    if (scrollOffset < 0) scrollOffset /= 2;
	    else if (scrollOffset > 0) { scrollOffset *= 2; choicesShown = true; scrollOffset = -240; GameConfig.holdTime = 0; }
	}

/**
 * Runs three timed level stages (word, sequence and code), each as a tick-driven state machine
 * reached through its game method, where mode 0 loads tables from levels.dat, mode 1 updates one
 * tick, mode 2 draws and mode 3 drops references. Each stage stores its requested state in
 * GameConfig.nextState through its switch method. The update pass copies that into
 * GameConfig.currentState and advances the stage timer, so a switch takes effect on the next tick with
 * the timer at 0. State 3 builds a round from level-indexed tables, and the result states flash
 * before returning to state 3. Polygon builders, rotators and drawers share fixed-point vertex
 * arrays, and a ball clamp shares the ball fields.
 */
    /**
     * Prefixed to "levels.dat" to form the resource path passed to ResourceReader.
     */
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
    static int[] gridRow;
    static int gridWidth;
    static int gridHeight;
    static int cursor;
    static int score;
    static byte[][] byteRows;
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

    // word stage settings read from levels.dat
    static byte[] wordLevels;
    static byte[] hintCounts;
    static byte[] wordChoiceCounts;
    static byte[] wordModeFlags;
    static byte[] wordTimeLimits;
    static byte[] minWordLengths;
    static byte[] maxWordLengths;
    /**
     * Incremented once per update tick of the word stage.
     */
    static int wordRoundTicks;
    static String[][] columnTexts;
    static String[] columnLabels;
    static int[] columnStarts;
    static int[] columnEnds;
    static String[] columnNames;

    // sequence stage
    static byte[] sequenceLevels;
    static byte[] sequenceLengths;
    static byte[] sequenceSwapCounts;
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
    /**
     * Set to 4 * 60 = 240 for each round and halved by updateSequenceLevel on every play tick.
     */
    static int flashDecay;

    // code stage
    static byte[] codeLevels;
    static byte[] codeLengths;
    static int[] codeShowTimes;
    static byte[] symbolChances;
    /**
     * Per-state tick counter for the code stage: -1 after switchCodeState and 0 on the next tick;
     * it drives the timer bar, the code display time and the underscore blink.
     */
    static int codeTimer;
    /**
     * Set to 6 by readKeyInput when a key maps to a symbol, and lowered by one on each later call
     * that finds none.
     */
    static int entryTimer;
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
    static int[][] polygonA; // points of the first polygon
    static int drawX;
    static int drawY;
    static int[][] polygonB; // points of the second polygon
    /**
     * The polygon builders pass it as the second argument of setRotation and, for five-vertex
     * shapes, add it to or subtract it from vertices 3 and 4.
     */

    /**
     * Dispatches by mode with independent checks: 0 initialises, 1 runs one update tick, 2 draws
     * the current state and 3 releases data; any other mode does nothing.
     */
    public static final void wordRoundGame(int mode) {
        if (mode == 0) {
            GameConfig.flags = new int[3];
            GameConfig.startLevel();

            try {
                // Seven 100-byte tables are read from consecutive offsets 100 apart; any failure
                // becomes a RuntimeException, so the stage cannot start with a table missing.
                String path = pathSeparator + "levels.dat";
                wordLevels = ResourceReader.readBytes(path, 8689, 100);
                hintCounts = ResourceReader.readBytes(path, 8789, 100);
                wordChoiceCounts = ResourceReader.readBytes(path, 8889, 100);
                wordModeFlags = ResourceReader.readBytes(path, 8989, 100);
                wordTimeLimits = ResourceReader.readBytes(path, 9089, 100);
                minWordLengths = ResourceReader.readBytes(path, 9189, 100);
                maxWordLengths = ResourceReader.readBytes(path, 9289, 100);
            }
            catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }

            GameConfig.flags[0] = 0;
            GameConfig.prepareCountdown(2, 0);
            // Starts flags[2] at 3999, already past the 1500 limit that state 1 waits for.
            GameConfig.flags[2] = 3999;
        }

        if (mode == 1) {
            // The state requested by switchWordRoundState is adopted here, one tick after the
            // request.
            GameConfig.currentState = GameConfig.nextState;
            wordRoundTicks++;

            // Outside state 1, a true result from updateTimer sets both nextState and currentState to
            // 1, so the switch below runs state 1 in this same tick, with flags[2] counted from 0.
            if (GameConfig.currentState != 1) {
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
                {
                    if (GameConfig.anyKeyPressed()) {
                        switchWordRoundState(2);
                    }
                    break;
                }
                case 1:
                {
                    GameConfig.flags[2] += GameConfig.frameDelta;
                    // State 1 waits until the summed frameDelta reaches 1500 or any key is down or
                    // repeating, then calls finishGame on each tick where either holds.
                    if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.finishGame();
                    }
                    break;
                }
                case 2:
                {
                    if (GameConfig.updateIntro()) {
                        switchWordRoundState(3);
                    }
                    break;
                }
                case 3:
                {
                    // Integer division: level 50 gives 50 * 9 / 100 = 450 / 100 = 4.
                    GameConfig.flags[1] = GameConfig.level * 9 / 100;
                    // A new round is generated each time state 3 runs, and every result flash
                    // leads back here.
                    generateWordRound();
                    switchWordRoundState(4);
                    break;
                }
                case 4:
                    switchWordRoundState(9);
                    break;
                case 7: // correct
                case 8: // incorrect
                {
                    if (GameConfig.updateFlash()) {
                        switchWordRoundState(3);
                    }
                    break;
                }
                case 9:
                    updateWordRound();
                    break;
            }
        }

        if (mode == 2) {
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[8]);
            GameConfig.drawTimer();

            // States 0, 1 and 2 draw the screen, the splash or the countdown box instead of the
            // board; every other state draws the word board, and states 7 and 8 add the result
            // box on top.
            if ((GameConfig.currentState == 2 || GameConfig.currentState == 1 || GameConfig.currentState == 0) && (GameConfig.currentState != 7 && GameConfig.currentState != 8)) {
                if (GameConfig.currentState == 1) {
                    GameConfig.drawTimeUp();
                }
                else
                    if (GameConfig.currentState == 0) {
                        GameConfig.drawInstructions(false);
                }
                else {
                    GameConfig.drawNumberBox(GameConfig.introTimer);
                }
            }
            else {
                drawWordRound();
            }

            if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.currentState == 8) {
                GameConfig.drawResultBox(false);
            }

            // The HUD is drawn in every state except 0.
            if (GameConfig.currentState > 0) {
                GameConfig.drawHud();
            }
        }

        if (mode == 3) {
            // Clearing these references means the next mode 0 must reload the tables;
            // BitmapFont.clearCache is called last.
            wordLevels = null;
            hintCounts = null;
            wordChoiceCounts = null;
            wordModeFlags = null;
            wordTimeLimits = null;
            minWordLengths = null;
            maxWordLengths = null;
            columnTexts = null;
            columnLabels = null;
            columnStarts = null;
            columnEnds = null;
            columnNames = null;
            BitmapFont.clearCache();
        }
    }

    // sequence stage =====================================================================

    static final void switchSequenceState (int state) {
        // A timer of -1 becomes 0 through the increment in the next update tick, as the new state
        // begins.
        GameConfig.nextState = state;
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
            int[] targetDigits = sequenceRows[targetRow];
            displayIndex++;
            if (displayIndex >= targetDigits.length) {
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
        byte digits = interpolateByte((byte)(GameConfig.level + 1), sequenceLevels, sequenceLengths);

        // determine the number of displaced digits
        byte swaps = interpolateByte((byte)(GameConfig.level + 1), sequenceLevels, sequenceSwapCounts);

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
        int digitHistograms[][] = new int[3][10];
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
                countValues(sequenceRows[i], digitHistograms[i]);

                // check if the digit histograms of the current sequence match
                // other sequences
                for (int j = 0; j < i; j++) {
                    // Each row is compared only with rows before it, which covers every pair once.
                    if (arraysEqual(digitHistograms[i], digitHistograms[j])) {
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
            int palette = 4;
            // The selected row blinks between layouts 1 and 0 every 10 animTick counts. In state 8
            // the blink is off, and the target row gets layout 3 and palette 1, which shows the
            // right answer.
            if (GameConfig.selectedIndex == i && GameConfig.currentState != 8) {
                backgroundLayout = ((GameConfig.animTick % 20 < 10) ? 1 : 0);
            }
            if (GameConfig.currentState == 8 && i == targetRow) {
                palette = 1;
                backgroundLayout = 3;
            }

            GameConfig.sprites[0].drawFrame(GameConfig.graphics, backgroundLayout, 120, y, 0, 0, 0);

            // draw digits
            GameConfig.fonts[5].setPalette(palette);
            // Spreads the digits evenly around x 120: with 5 digits, space is 40 and left is 120 -
            // 4 * 40 / 2 = 40, giving x 40, 80, 120, 160 and 200.
            int space = 200 / (sequenceRows[i].length);
            int left = 120 - (sequenceRows[i].length - 1) * space / 2;
            for (int j = 0; j < sequenceRows[i].length; j++) {
                String digitText = sequenceRows[i][j] + "";

                int dx = flashDecay * 0;
                if (j < sequenceRows[i].length / 2) {
                    dx *= -1;
                }

                GameConfig.fonts[5].drawString(GameConfig.graphics, digitText, left + j * space + dx, y, 3);
            }
        }

        // draw the digit currently shown
        if (displayDelay > 1) {
            // Reached only while displayDelay is above 1, which leaves the gap between digits.
            GameConfig.fonts[4].setPalette(1);
            int value = displaySequence[displayIndex];
            String text = value + "";

            GameConfig.fonts[4].drawString(GameConfig.graphics, text, 120, 56, 3);
        }

        drawTextAt(GameConfig.text[536], 104, 40);
    }


    /**
     * Same mode dispatch and state flow as wordRoundGame, with generateSequence for round setup
     * and updateSequenceLevel in state 9.
     */
    public static final void digitSequenceGame(int mode) {
        if (mode == 0) {
            GameConfig.flags = new int[3];
            GameConfig.startLevel();

            try {
                // Three 100-byte tables at offsets 100 apart; a failed read stops the stage with a
                // RuntimeException.
                sequenceLevels = ResourceReader.readBytes(pathSeparator+"levels.dat", 9389, 100);
                sequenceLengths = ResourceReader.readBytes(pathSeparator+"levels.dat", 9489, 100);
                sequenceSwapCounts = ResourceReader.readBytes(pathSeparator+"levels.dat", 9589, 100);
            }
            catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }

            GameConfig.flags[0] = 0;
            GameConfig.prepareCountdown(2, 0);
            GameConfig.flags[2] = 3999;
        }

        if (mode == 1) {
            GameConfig.currentState = GameConfig.nextState;
            sequenceTimer++;

            if (GameConfig.currentState != 1) {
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
                {
                    if (GameConfig.anyKeyPressed()) {
                        switchSequenceState(2);
                    }
                    break;
                }

                case 1:
                {
                    GameConfig.flags[2] += GameConfig.frameDelta;
                    if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.finishGame();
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
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[12]);
            GameConfig.drawTimer();

            if ((GameConfig.currentState == 2 || GameConfig.currentState == 1 || GameConfig.currentState == 0) && (GameConfig.currentState != 7 && GameConfig.currentState != 8)) {
                if (GameConfig.currentState == 1) {
                    GameConfig.drawTimeUp();
                }
                else
                    if (GameConfig.currentState == 0) {
                        GameConfig.drawInstructions(false);
                }
                else {
                    GameConfig.drawNumberBox(GameConfig.introTimer);
                }
            }
            else {
                drawSequence();
            }

            if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.currentState == 8) {
                GameConfig.drawResultBox(false);
            }

            if (GameConfig.currentState > 0) {
                GameConfig.drawHud();
            }
        }

        if (mode == 3) {
            // Clearing these forces mode 0 to reload before the stage can run again.
            sequenceLevels = null;
            sequenceLengths = null;
            sequenceSwapCounts = null;
            sequenceRows = null;
            displaySequence = null;
            BitmapFont.clearCache();
        }
    }


    // code stage =========================================================================

    static final void switchCodeState (int state) {
        // As in the sequence stage, -1 makes codeTimer read 0 on the first tick of the new state.
        GameConfig.nextState = state;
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

            String enteredText = getEnteredCode ();

            // if the code entry is still incomplete
            if (enteredLength > 0 && enteredLength < targetCode.length ()) {
                // targetCode always has codeLength characters, because a symbol replaces a digit
                // rather than being added. Example: target "12*4" with entry "13" fails here,
                // since "12" differs from "13".
                if (!(targetCode.substring (0, enteredLength).equals (enteredText))) {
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
                if (targetCode.equals (enteredText)) {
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
        codeLength = interpolateByte ((byte)(GameConfig.level + 1), codeLevels, codeLengths);
        // For codeLength 4, minNumber is 1000, maxNumber 9999 and numSymbols 9000, so ncode falls
        // in 1000 to 9999 and the string has exactly codeLength digits with no leading zero.
        int minNumber = power (10, codeLength - 1);
        int maxNumber = power (10, codeLength) - 1;
        int numberCount = maxNumber - minNumber + 1;
        // Masking with 0x7fffffff clears the sign bit, so the remainder is never negative.
        int codeNumber = (GameConfig.random.nextInt () & 0x7fffffff) % (numberCount) + minNumber;
        targetCode = codeNumber + "";

        // determine if a symbol other then digits is in the code
        byte symbolChance = interpolateByte ((byte)(GameConfig.level + 1), codeLevels, symbolChances);
        int maxVal = 100;
        // ranmov is spread over 0 to 100, so a symbol is inserted with probability (pMove + 1) /
        // 101; even a pMove of 0 gives about 1 percent.
        int roll = (GameConfig.random.nextInt () & 0x7fffffff) % (maxVal - 0 + 1) + 0;
        if (roll <= symbolChance) {
            // insert a symbol
            int positions = targetCode.length ();
            // index can be any position from 0 to length - 1; on the second roll, values 0 to 50
            // (51 of 101) give "*" and the rest give "#".
            int index = (GameConfig.random.nextInt () & 0x7fffffff) % (positions - 1 - 0 + 1) + 0;
            roll = (GameConfig.random.nextInt () & 0x7fffffff) % (maxVal - 0 + 1) + 0;
            String symbol;
            if (roll <= 50) {
                symbol = "*";
            }
            else {
                symbol = "#";
            }

            // The symbol replaces the character at index, so the length stays codeLength.
            targetCode = targetCode.substring (0, index) + symbol + targetCode.substring (index + 1, targetCode.length ());
        }

        codeTimeLimit = interpolateInt ((byte)(GameConfig.level + 1), codeLevels, codeShowTimes);
        enteredLength = 0;

        // reset timers
        entryTimer = 0;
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

        // A symbol sets entryTimer to 6, and each call without one lowers it toward 0.
        if (entry.equals ("") && entryTimer > 0) {
            entryTimer--;
        }
        else
            if (!entry.equals ("")) {
            entryTimer = 6;
        }


        return (entry);
    }


    /**
     * Draws the joined entry at (213, 149) in palette 4, with a blinking underscore beside it.
     */
    static final void drawCodeEntry () {
        // draw entered code
        String entered = getEnteredCode ();

        GameConfig.fonts[5].setPalette(4);
        GameConfig.fonts[5].drawString(GameConfig.graphics, entered, 213, 149, 24);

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
        if (GameConfig.currentState == 5) {
            // The target code is visible only in state 5.
            GameConfig.fonts[5].setPalette(4);
            GameConfig.fonts[5].drawString(GameConfig.graphics, targetCode, 122, 149, 1);
        }

        // set text
        switch (GameConfig.currentState) {

            case 4: // timer bar animation
            {
                str = GameConfig.text[555];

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
                str = GameConfig.text[555];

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
                GameConfig.fonts[5].setPalette(1);
                // draw entered code
                drawCodeEntry();

                str = GameConfig.text[556];
                break;
            }
        }

        // The prompt's y position is 3 * (9 + lineSpacing) - 10, taken from the font's line
        // spacing.
        drawTextAt(str, 290, 3 * (9 + GameConfig.fonts[0].lineSpacing) - 10);
    } // draw code screen


    /**
     * Same mode layout as the other stages, except that mode 0 ignores read failures, the results
     * use states 6 and 7, and state 8 reads input.
     */
    public static final void codeEntryGame(int mode) {

        if (mode == 0) {

            GameConfig.flags = new int[3];
            GameConfig.startLevel();

            try {
            // enteredCode is allocated first, so it exists even if a table read fails; failures
            // are ignored, and any table not read is left unassigned by this call.
            enteredCode = new String[8];
            codeLevels = ResourceReader.readBytes(pathSeparator+"levels.dat", 8255, 12);
            codeLengths = ResourceReader.readBytes(pathSeparator+"levels.dat", 8267, 12);
            codeShowTimes = ResourceReader.readInts(pathSeparator+"levels.dat", 8279, 12);
            symbolChances = ResourceReader.readBytes(pathSeparator+"levels.dat", 8327, 12);
            } catch (Exception e) { }

            GameConfig.flags[0] = 0;
            GameConfig.prepareCountdown(2, 0);
            GameConfig.flags[2] = 3999;
        }

        if (mode == 1) {
            GameConfig.currentState = GameConfig.nextState;
            codeTimer++;

            if (GameConfig.currentState != 1) {
                if (GameConfig.updateTimer(true)) {
                    GameConfig.nextState = 1;
                    GameConfig.currentState = 1;
                    GameConfig.flags[2] = 0;
                    GameConfig.setSoftKeys(-5, -5);
                    GameConfig.stopTimer();
                }
                GameConfig.updateHold();
            }

            // No case covers states 4 and 5; drawCodeScreen moves the stage through them.
            switch (GameConfig.currentState) {
                case 0: {
                    if (GameConfig.anyKeyPressed()) {
                        switchCodeState(2);
                    }
                    break;
                }

                case 1: {
                    GameConfig.flags[2] += GameConfig.frameDelta;
                    if (GameConfig.flags[2] >= 1500 || (GameConfig.keysDown | GameConfig.keysRepeat) != 0) {
                        GameConfig.finishGame ();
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
            GameConfig.drawTitle(GameConfig.graphics, GameConfig.text[13]);
            GameConfig.drawTimer();

            // States 0, 1 and 2 draw the intro screens; all others draw the code panel, and states
            // 6 and 7 add the result box on top.
            if ((GameConfig.currentState == 2 || GameConfig.currentState == 1 || GameConfig.currentState == 0) && (GameConfig.currentState != 6 && GameConfig.currentState != 7)) {
                if (GameConfig.currentState == 1) {
                    GameConfig.drawTimeUp();
                }
                else
                    if (GameConfig.currentState == 0) {
                    GameConfig.drawInstructions(false);
                }
                else {
                    GameConfig.drawNumberBox(GameConfig.introTimer);
                }
            }
            else {
                drawCodeScreen();
            }

            if (GameConfig.currentState == 6) {
                GameConfig.drawResultBox(true);
            }
            else if (GameConfig.currentState == 7) {
                GameConfig.drawResultBox(false);
            }

            if (GameConfig.currentState > 0) {
                GameConfig.drawHud();
            }
        }

        if (mode == 3) {
            // Clearing these forces mode 0 to reload before the code stage can run again.
            enteredCode = null;
            codeLevels = null;
            codeLengths = null;
            codeShowTimes = null;
            symbolChances = null;
            targetCode = null;
            BitmapFont.clearCache();
        } // close
    }


    // polygon stage ======================================================================

    static final void drawPolygonA (int offsetX, int offsetY, int thickness) {
        // Joins consecutive vertices, then joins the last back to the first to close the outline.
        // Coordinates are converted with fixedToInt before the offset is added, and after the loop
        // j is length - 1.
        int j = 0;
        for (j = 0; j < polygonA.length - 1; j++) {
            drawThickLine (fixedToInt ( polygonA[j][0]) + offsetX, fixedToInt ( polygonA[j][1]) + offsetY, fixedToInt ( polygonA[j + 1][0]) + offsetX, fixedToInt (polygonA[j + 1][1]) + offsetY, thickness);
        }
        drawThickLine (fixedToInt (polygonA[j][0]) + offsetX, fixedToInt (polygonA[j][1]) + offsetY, fixedToInt (polygonA[0][0]) + offsetX, fixedToInt (polygonA[0][1]) + offsetY, thickness);
    }


    static final void drawPolygonB (int offsetX, int offsetY, int thickness) {
        // Draws the same closed outline as drawPolygonA, using polygonB.
        int j = 0;
        for (j = 0; j < polygonB.length - 1; j++) {
            drawThickLine (fixedToInt ( polygonB[j][0]) + offsetX, fixedToInt ( polygonB[j][1]) + offsetY, fixedToInt ( polygonB[j + 1][0]) + offsetX, fixedToInt (polygonB[j + 1][1]) + offsetY, thickness);
        }
        drawThickLine (fixedToInt (polygonB[j][0]) + offsetX, fixedToInt (polygonB[j][1]) + offsetY, fixedToInt (polygonB[0][0]) + offsetX, fixedToInt (polygonB[0][1]) + offsetY, thickness);
    }


    static final void transformPolygonA (int angle, int scale) {
        // create rotation matrix
        setRotation (angle, scale);

        // rotate each point
        for (int i = 0; i < polygonA.length; i++) {
            rotateInPlace (polygonA[i]);
        }
    }


    static final void transformPolygonB (int angle, int scale) {
        // create rotation matrix
        setRotation (angle, scale);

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
        polygonA = new int[edges][2];

        polygonA[0][0] = intToFixed(0);
        polygonA[0][1] = intToFixed(0-radius);

        int ii;
        for (ii = 1; ii < polygonA.length; ii++) {

            setRotation (deltaAngle, fixedOne);

            // Rounds the previous vertex in place, then rotates it. The rotated values are copied
            // into vertex ii and the saved x and y are restored, because rotateInPlace overwrites
            // the array it is given.
            polygonA[ii - 1][0] = fixedRound (polygonA[ii - 1][0]);
            polygonA[ii - 1][1] = fixedRound (polygonA[ii - 1][1]);

            int x = polygonA[ii - 1][0];
            int y = polygonA[ii - 1][1];
            rotateInPlace (polygonA[ii - 1]);
            polygonA[ii][0] = polygonA[ii - 1][0];
            polygonA[ii][1] = polygonA[ii - 1][1];

            polygonA[ii - 1][0] = x;
            polygonA[ii - 1][1] = y;
        }

        // The last vertex is rounded here, since the loop rounds only the vertices before ii.
        polygonA[polygonA.length - 1][0] = fixedRound (polygonA[polygonA.length - 1][0]);
        polygonA[polygonA.length - 1][1] = fixedRound (polygonA[polygonA.length - 1][1]);

        // For five vertices, vertices 3 and 4 are shifted by the fixedOne field in opposite
        // directions.
        if (edges == 5) {
            polygonA[3][0] -= fixedOne;
            polygonA[3][1] += fixedOne;
            polygonA[4][0] += fixedOne;
            polygonA[4][1] -= fixedOne;
        }


        // A nonzero initialAngle rotates the whole shape once more after it is built; zero skips
        // this step.
        if (initialAngle != 0) {
            setRotation (degreesToRadians (intToFixed(initialAngle)), fixedOne);
            for (int i = 0; i < polygonA.length; i++) {
                rotateInPlace (polygonA[i]);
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

            setRotation (deltaAngle, fixedOne);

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
            polygonB[3][0] -= fixedOne;
            polygonB[3][1] += fixedOne;
            polygonB[4][0] += fixedOne;
            polygonB[4][1] -= fixedOne;
        }


        if (initialAngle != 0) {
            setRotation (degreesToRadians (intToFixed(initialAngle)), fixedOne);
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

/**
 * Runs a timed mini-game and draws a horizontal option menu, all through static state shared
 * between these methods and GameConfig. The game side goes through shapeFitGame. Phase 0 loads
 * per-level tuning tables from levels.dat. Phase 1 steps a state machine kept in
 * GameConfig.nextState: splash, intro, level setup, play, then win or fail. Phase 2 draws the
 * current state and phase 3 drops the tables. During play, sizes, positions and a sweep angle
 * oscillate every frame, and a key press checks whether the target band fits inside the ball's
 * band. The rest is 16.16 fixed-point math (rotation, sine, cosine, square root) and a menu built
 * by configureMenu, then addMenuItem or addNumericItem, then drawMenu.
 */
	static int adjacency[][],roundIndex,cellS;
	static int angleSteps[],colOffsets[];
	static int colorCountAj,colorCountAk,colorCountAl;
	static byte levelTargetStep[];
	static byte levelBallSizeMin[];
	static byte levelBallSizeMax[];
	static byte levelBallSize[];
	static byte levelBallSizeStep[];
	static byte levelAngleStep[];
	static byte levelBallSpeed[];
	static byte levelBallBlink[];
	static byte levelTargetBlink[];
	static byte levelPieceSpread[];
	static int ballSizeStep,ballSizeMax,ballSizeMin,angleSweep,targetSize,segmentCount,targetStep,	targetMax,targetMin,rotationMatrix[][];
	 /**
	  * Moves the ball and the second draw origin by the same velocity, and only while GameConfig.subMode
	  * is 2. initLevel starts both at the same point, so the two polygons stay together.
	  */
	 static final void moveBalls(){
	 	if(GameConfig.subMode==2){
	 		ballX+=ballDx;
	 		ballY+=ballDy;
	 		drawX+=ballDx;
	 		drawY+=ballDy;
	 	}
	 }

	static boolean targetDirection,ballSizeDirection,spinClockwise;
	static int spinOffset,ballBlink,targetBlink,frameCounter,navItemCount;

	static boolean resultPending;
	static int menuCount;
	static Object menuLabels[];
	static int menuKinds[];
	static long menuValuesPacked[];
	static BitmapFont menuFont;
	static int menuFontColor;
	static BitmapFont normalFont;
	static int normalFontColor;
	static BitmapFont selectedFont;
	static int selectedFontColor;
	static int menuArrowStyle,itemWidth,itemHeight,itemGap,menuTop,menuLeft,selectedBorderColor,itemBackColor,headerColor,borderColor,headerHeight,menuSelectedIndex,alignMode;
	 /**
	  * Builds a scaled rotation with [0][0]=[1][1]=scale*c, [1][0]=scale*s and [0][1]=-scale*s.
	  * The four quarter-turn angles skip fixedCos/fixedSin and take their magnitude from the
	  * static field fixedOne.
	  */
	 static final void setRotation(int rot, int scale){
	 		int cosValue=0,sinValue=0;
	 		if(rot==0){
	 			cosValue=fixedOne;
	 			sinValue=0;
	 		}else if(rot==102943){
	 			sinValue=fixedOne;
	 			cosValue=0;
	 		}else if(rot==205887){
	 			cosValue=-fixedOne;
	 			sinValue=0;
	 		}else if(rot==308829){
	 			sinValue=-fixedOne;
	 			cosValue=0;
	 		}else{
	 			cosValue=fixedCos(rot);
	 			sinValue=fixedSin(rot);
	 		}
			int scaledCos=fixedMul(scale,cosValue);
		 	int scaledSin=fixedMul(scale,sinValue);
		 	rotationMatrix[0][0]= scaledCos;
		 	rotationMatrix[1][0]= scaledSin;
		 	rotationMatrix[0][1]=-scaledSin;
		 	rotationMatrix[1][1]= scaledCos;
	 }
	 static final void rotateInPlace(int v[]){ rotateVector(v,v);}
	 /**
	  * Both inputs are copied to locals first, so rotateInPlace can pass one array as input and
	  * output without r[1] reading an overwritten r[0].
	  */
	 static final void rotateVector(int v[], int r[]){
			final int x=v[0];
			final int y=v[1];
			r[0]= fixedMul(rotationMatrix[0][0],x)+fixedMul(rotationMatrix[1][0],y);
			r[1]= fixedMul(rotationMatrix[0][1],x)+fixedMul(rotationMatrix[1][1],y);
	 }

	/**
	 * Thickness 1 uses a plain drawLine. Otherwise a quad is filled from the endpoints shifted
	 * half the thickness perpendicular to the line, and each end is capped with a filled circle.
	 */
	static final void drawThickLine(int x1, int y1, int x2, int y2, int thickness){
		if(thickness==1){
			GameConfig.graphics.drawLine(x1,y1,x2,y2);
			return;
		}
		if(x1>x2){
			final int x0=x1;
			x1=x2;
			x2=x0;
			final int y0=y1;
			y1=y2;
			y2=y0;
		}
		int dx=x2-x1;
		int dy=y2-y1;
		// Halving dx and dy keeps the direction but stops intToFixed of the squared length from
		// overflowing int. For example 300,0 gives 90000, which halves to 150 and 22500. Only the
		// unit direction is used afterwards.
		while((dx*dx+dy*dy)>32767){
			dx/=2;
			dy/=2;
		}
		final int length=fixedSqrt(intToFixed((dx*dx)+(dy*dy)));
		// t is half the thickness in 16.16, so a thickness of 5 gives 2.5.
		final int t=fixedDiv(thickness,2);
		// ox and oy are the half-thickness scaled along the unit direction. Swapping them below
		// gives the perpendicular. A horizontal line of thickness 4 gives ox=2 and oy=0, so the
		// corners sit 2 pixels above and below each endpoint.
		final int ox=fixedToInt(fixedRound(fixedDivide(fixedMul(t,intToFixed(dx)),length)));
		final int oy=fixedToInt(fixedRound(fixedDivide(fixedMul(t,intToFixed(dy)),length)));
		// offsets are perpendicular to the line direction
		fillQuad(
			x1+oy,y1-ox,
			x1-oy,y1+ox,

			x2+oy,y2-ox,
			x2-oy,y2+ox
		 );
		GameConfig.graphics.fillArc(x1-(thickness/2),y1-(thickness/2),thickness,thickness,0,360);
		GameConfig.graphics.fillArc(x2-(thickness/2),y2-(thickness/2),thickness,thickness,0,360);


	}
	/**
	 * Bubble-sorts the four vertices by y, carrying x along, and fills the top three as one
	 * triangle. If the x order of vertices 0,1 matches that of 2,3, the second triangle is 1,2,3;
	 * otherwise it is 0,2,3.
	 */
	static final void fillQuad(int x1, int y1, final int x2, int y2, final int x3, int y3, final int x4, int y4){
		final int[] x={x1,x2,x3,x4};
		final int[] y={y1,y2,y3,y4};
		for(int i=0;i<3;i++){
			for(int j=0;j<3-i;j++){
				if(y[j+1]<y[j]){
					final int d=y[j];
					y[j]=y[j+1];
					y[j+1]=d;
					final int r=x[j];
					x[j]=x[j+1];
					x[j+1]=r;
				}
			}
		}
		GameConfig.graphics.fillTriangle(x[0],y[0],x[1],y[1],x[2],y[2]);
		if((x[1]<=x[0] && x[3]<=x[2]) || ((x[0]<=x[1] && x[2]<=x[3]))){
			GameConfig.graphics.fillTriangle(x[1],y[1],x[2],y[2],x[3],y[3]);
		}else{
			GameConfig.graphics.fillTriangle(x[0],y[0],x[2],y[2],x[3],y[3]);
		}
	}
	static final void setState(final int state){
		GameConfig.nextState=state;
		// Setting -1 lets the increment at the start of the next phase-1 update make frameCounter
		// 0 on the first frame of the new state.
		frameCounter=-1;
	}
	 static final boolean isCatcherAligned(){
			// The angle is (n-2)/n of PI/2, half the interior angle of an n-sided regular polygon.
			// For n=4 it is PI/4, and sin is about 0.707.
			final int halfInteriorAngle=fixedDivide(fixedMul(intToFixed(pieceCount-2),102943),intToFixed(pieceCount));
			final int wd=fixedToInt(fixedDivide(intToFixed(ballSize),fixedSin(halfInteriorAngle)));
			final int max=ballRadius+(ballSize/2);
			final int min=ballRadius-(wd/2);
			// True when the target span [targetRadius-size/2, targetRadius+size/2] lies within [min, max].
			// With ballRadius 60, ballSize 10 and n=4, wd is 14, min is 53 and max is 65. Then
			// targetRadius 58 gives 57..59, which passes.
			if((targetRadius-(targetSize/2))>=min && (targetRadius+(targetSize/2))<=max){
				return true;
			}
			return false;
	}
	 static final void handleResultInput(){
			GameConfig.handleNavigation(0,navItemCount);
			// A press decides the round at once, to win state 7 or fail state 8. Clearing
			// resultPending makes the play case skip its animation for this frame.
			if((GameConfig.keysDown & 0x40020)!=0){
				if(isCatcherAligned()){
					GameConfig.advanceTurn(true);
					setState(7);
				}else{
					GameConfig.advanceTurn(false);
					setState(8);
				}
				resultPending=false;
			}
	}
	 static final void initLevel(){
		resultPending=true;
		GameConfig.holdTime=0;
		ballX=120;
		ballY=150;
		ballDx=((GameConfig.random.nextInt() & 0x7fffffff)%2==0 ? 1 : -1) * levelBallSpeed[GameConfig.level];
		ballDy=((GameConfig.random.nextInt() & 0x7fffffff)%2==0 ? 1 : -1) * levelBallSpeed[GameConfig.level];
		ballRadius=60;
		ballSize=levelBallSize[GameConfig.level];
		// The modulus is levelPieceSpread, so pieceCount falls in 3..spread+2. A spread of 4 gives
		// 3 to 6 sides. A spread of 0 makes the modulus zero and throws.
		pieceCount=(byte)((GameConfig.random.nextInt() & 0x7fffffff) %((levelPieceSpread[GameConfig.level]+2)-3 +1)+3);
		polygonA=new int[pieceCount][2];
		angleStep=levelAngleStep[GameConfig.level];
		ballSizeStep=levelBallSizeStep[GameConfig.level];
		angleStep=levelAngleStep[GameConfig.level];
		ballSizeMax=levelBallSizeMax[GameConfig.level];
		ballSizeMin=levelBallSizeMin[GameConfig.level];
		angleSweep=0;
		ballBlink=levelBallBlink[GameConfig.level];
		drawX=ballX;
		drawY=ballY;
		// Random start radius in 10..60.
		targetRadius=(byte)((GameConfig.random.nextInt() & 0x7fffffff)%(60-10+1)+10);
		targetSize=2;
		segmentCount=pieceCount;
		polygonB=new int[segmentCount][2];
		targetStep=levelTargetStep[GameConfig.level];
		// By operator precedence the modulus is 16, so with ballRadius 60 the upper turn point is
		// 65..80.
		targetMax=(GameConfig.random.nextInt() & 0x7fffffff)%(ballRadius+10-ballRadius+5+1)+(ballRadius+5);
		// Lower turn point falls in 10..ballRadius-10, which is 10..50.
		targetMin=(GameConfig.random.nextInt() & 0x7fffffff)%((ballRadius-10)-(10) +1)+10;
		targetBlink=levelTargetBlink[GameConfig.level];
		spinOffset=((GameConfig.random.nextInt() & 0x7fffffff)%2==0 ? 0 : 45);
		spinClockwise=((GameConfig.random.nextInt() & 0x7fffffff)%2==0);
		// Builds and transforms both shapes once at sweep 0, so the first frame has geometry
		// before any update runs.
		buildPolygonB(segmentCount,targetRadius,spinOffset);
		buildPolygonA(pieceCount,ballRadius,spinOffset);
		transformPolygonB(angleSweep, fixedOne);
		transformPolygonA(angleSweep, fixedOne);

	}
	 static final void drawGame(){
		GameConfig.graphics.setColor(0x000000);
		if(GameConfig.subMode==2 && ballBlink==1){
			if((frameCounter % (4*2))<(2*2)){
				drawPolygonA(ballX,ballY,ballSize);
			}
		}else{
			drawPolygonA(ballX,ballY,ballSize);
		}
		GameConfig.graphics.setColor(0x5766f5);
		if(GameConfig.subMode==2 && targetBlink==1){
			if((frameCounter % (4*2))<(2)){
				drawPolygonB(drawX,drawY,targetSize);
			}
		}else{
			drawPolygonB(drawX,drawY,targetSize);
		}
		GameConfig.fonts[0].setPalette(6);
		drawTextAt(GameConfig.text[212],285,40);
	}
public static final void shapeFitGame(int phase){
	if(phase==0){
		GameConfig.flags=new int[1];
		GameConfig.startLevel();
		try{
			// The first 100-byte block is read and discarded. Each following table is 100 bytes,
			// one byte per level, indexed by GameConfig.level.
			final int tableOffset=4762;
			final int tableLength=100;
			ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset,tableLength);
			levelTargetStep=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength,tableLength);
			levelBallSizeMin=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*2,tableLength);
			levelBallSizeMax=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*3,tableLength);
			levelBallSize=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*4,tableLength);
			levelBallSizeStep=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*5,tableLength);
			levelAngleStep=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*6,tableLength);
			levelBallSpeed=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*7,tableLength);
			levelBallBlink=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*8,tableLength);
			levelTargetBlink=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*9,tableLength);
			levelPieceSpread=ResourceReader.readBytes(pathSeparator+"levels.dat",tableOffset+tableLength*10,tableLength);
		}catch(Exception ex){ }
		GameConfig.prepareCountdown(2,0);
		GameConfig.flags[0]=3999;
	}
	if(phase==1){
		// GameConfig.currentState mirrors the state for the whole frame, so a setState call takes effect on
		// the next update.
		GameConfig.currentState=GameConfig.nextState;
		frameCounter++;

		// Outside state 1 the shared timer runs. When it expires the game jumps to state 1 and
		// zeroes flags[0], so that state's wait starts over.
		if(GameConfig.currentState!=1){
			if(GameConfig.updateTimer(true)){
				GameConfig.nextState=GameConfig.currentState=1;
				GameConfig.flags[0]=0;
				GameConfig.setSoftKeys(-5,-5);
				GameConfig.stopTimer();
			}
			GameConfig.updateHold();
		}
		switch(GameConfig.currentState){
			case 0:
				if(GameConfig.anyKeyPressed()){setState(2);}
				break;
			case 1:
				// Frame time accumulates. GameConfig.finishGame runs once 1500 has built up or once any
				// key is held or repeating.
				GameConfig.flags[0]+=(int)GameConfig.frameDelta;
				if(GameConfig.flags[0]<1500 && (GameConfig.keysDown | GameConfig.keysRepeat)==0) break;
				GameConfig.finishGame();
				break;
			case 2:// enSetUp
				if(GameConfig.updateIntro()){setState(3);}
			break;
			case 3:// enStart
				initLevel();
				setState(4);
				break;
				case 4:// enInGame
				handleResultInput();
				if(!resultPending) break;
			// ballSize bounces between ballSizeMin and ballSizeMax in ballSizeStep increments. A size of
			// 0 stays frozen.
			if(ballSize!=0){
				if(ballSizeDirection) ballSize+=ballSizeStep;
				else ballSize-=ballSizeStep;
				if(ballSize>=ballSizeMax) ballSizeDirection=false;
			if(ballSize<=ballSizeMin) ballSizeDirection=true;
		 }
		 // targetRadius ping-pongs between targetMin and targetMax.
		 if(targetDirection) targetRadius+=targetStep;
			else targetRadius-=targetStep;
			if(targetRadius>=targetMax) targetDirection=false;
			if(targetRadius<=targetMin) targetDirection=true;
			// The sweep wraps within 0..2PI in fixed radians. Each step adds angleStep degrees,
			// converted to radians.
			if(spinClockwise){
				angleSweep-=degreesToRadians(intToFixed(angleStep));
			if(angleSweep<=0) angleSweep=411774;
		 }else{
		 angleSweep+=degreesToRadians(intToFixed(angleStep));
		 if(angleSweep>=411774) angleSweep=0;
	 }
			// Both shapes are rebuilt from the new parameters before being transformed, and only
			// then does the ball move and bounce.
			buildPolygonB(segmentCount,targetRadius,spinOffset);
			buildPolygonA(pieceCount,ballRadius,spinOffset);
			transformPolygonB(angleSweep, fixedOne);
			transformPolygonA(angleSweep, fixedOne);
			moveBalls();
			bounceBall();
			break;
			case 7:// enWin
			case 8:// enFail
				// After the result flash, state 3 sets up a fresh random level.
				if(GameConfig.updateFlash()){setState(3);}
				break;
			case 9:
				handleResultInput();
				break;
		}

	 }
	if(phase==2){
		GameConfig.drawTitle(GameConfig.graphics,GameConfig.text[14]);
		GameConfig.drawTimer();
		// States 0, 1 and 2 draw the screen, splash or intro count. Every other state draws the
		// game field.
		if(GameConfig.currentState==2 || GameConfig.currentState==1 || GameConfig.currentState==0 && GameConfig.currentState!=7 && GameConfig.currentState!=8){
			if(GameConfig.currentState==1) GameConfig.drawTimeUp();
			else if(GameConfig.currentState==0) GameConfig.drawInstructions(false);
			else GameConfig.drawNumberBox(GameConfig.introTimer);
		}else{
			drawGame();
		}
		if(GameConfig.currentState==7) GameConfig.drawResultBox(true);
		else if(GameConfig.currentState==8) GameConfig.drawResultBox(false);
		if(GameConfig.currentState>0) GameConfig.drawHud();
	}
	if(phase==3){
		levelTargetStep=null;
		levelBallSizeMin=null;
		levelBallSizeMax=null;
		levelBallSize=null;
		levelBallSizeStep=null;
		levelAngleStep=null;
		levelBallSpeed=null;
		levelBallBlink=null;
		levelTargetBlink=null;
		levelPieceSpread=null;
		polygonA=null;
		polygonB=null;
		BitmapFont.clearCache();
	}
}
	// 16.16 fixed-point helpers; angles are in fixed-point radians
	// (102943 ~ PI/2, 205887 ~ PI, 308830 ~ 3PI/2, 411774 ~ 2PI)
	public static final int fixedToInt(int v){ return( v>>16);}
	/**
	 * The shift overflows for magnitudes of 32768 or more.
	 */
	public static final int intToFixed(int v){ return( v<<16);}
	/**
	 * Takes plain integers and returns a 16.16 quotient, so fixedDiv(5,2) is 163840, which is 2.5.
	 */
	public static final int fixedDiv(int l, int r){ return(fixedDivide(intToFixed(l),intToFixed(r)));}
	/**
	 * The product is widened to long so the 32-bit fraction survives before the shift back.
	 */
	public static final int fixedMul(int l, int r){ return (int)(((long)(l)*(long)(r))>>16);}
	public static final int fixedDivide(int l, int r){
		// Shifting by 32 and then back by 16 gives (l<<16)/r with a 64-bit intermediate. A zero
		// divisor throws ArithmeticException.
		long ld=(long)l<<32;
		ld/=r;
	 return (int)(ld>>16);
	}
	public static final int fixedSqrt(int q){
		// Newton iteration starting from (q+1)/2. For q=4.0 the guesses go 2.5, 2.05, 2.0006 and
		// settle at 2.0 well within the 8 passes.
		int root=(q+(1<<(16)))>>1;
			for(int t=0;t<8;t++){
				root=(root+fixedDivide(q,root))>>1;
			}
	return root;
	}
	/**
	 * Rounds to a whole 16.16 value, with halves going away from zero. So 2.5 becomes 3.0, -2.5
	 * becomes -3.0 and 2.25 becomes 2.0.
	 */
	public static final int fixedRound(int q){
		if(q>0){
			if((q&(1<<(16-1)))!=0){
				return ((q+(1<<16))>>16)<<16;
			}else{
				return ((q)>>16)<<16;
			}
		} else {
			final int j=-q;
		if((j&(1<<(16-1)))!=0){
			return -(((j+(1<<16))>>16)<<16);
		}else{
			return -((j>>16)<<16);
		}
		}
	}
	/**
	 * Folds an angle in 0..2PI onto 0..PI/2 and tracks the sign, then evaluates an odd polynomial
	 * in the folded angle.
	 */
	public static final int fixedSin(int angle){
		int sign=1;
		if(angle>102943 && angle<=205887) angle=205887-angle;
		else if(angle>205887 && angle<=308830){
				angle=angle-205887;
				sign=-1;
		}else if(angle>308830){
			angle=411774-angle;
			sign=-1;
		}
		final int angleSquared=fixedMul(angle,angle);
		return sign*fixedMul((fixedMul((fixedMul(498,angleSquared))-10882,angleSquared))+65536,angle);
	}
	/**
	 * Folds the angle the same way and evaluates an even polynomial in the folded angle.
	 */
	public static final int fixedCos(int angle){
		int sign=1;
		if(angle>102943 && angle<=205887){
				angle=205887-angle;
				sign=-1;
		}
		else if(angle>102943 && angle<=308830){
				angle=angle-205887;
				sign=-1;
		}else if(angle>308830) angle=(411774-angle);
		final int angleSquared=fixedMul(angle,angle);
		return sign*((((fixedMul((fixedMul(2328,angleSquared))-32551, angleSquared))+65536)));
	}
	/**
	 * Turns whole degrees in 16.16 into fixed radians by multiplying by PI/180, so intToFixed(90)
	 * gives about PI/2.
	 */
	public static final int degreesToRadians(int r){ return (fixedDivide(fixedMul(r,205887),intToFixed(180)));}
	public static final void configureMenu(int x, int y, int itemW, int itemH,int spacing, int border, int highlightCol,	int fillCol, int headBg, int headFg, int alignment,BitmapFont normalF,int normalC,BitmapFont selectedF,int selectedC,int arrowStyle){
		menuTop  =y;
		menuLeft  =x;
		itemWidth=itemW;
		itemHeight=itemH;
		// Spacing of zero or less becomes 1 pixel.
		itemGap=((spacing>0)?spacing:1);
		selectedBorderColor=highlightCol;
		itemBackColor=fillCol;
		headerColor=headBg;
		borderColor=headFg;
		headerHeight=border;
		alignMode=alignment;
		normalFont=normalF;
		normalFontColor=normalC;
		selectedFont=selectedF;
		selectedFontColor=selectedC;
		menuFont=normalFont;
		menuFontColor=normalFontColor;
		menuArrowStyle=arrowStyle;
		// Also empties the item slots, so items must be added after configuring. resetMenu writes
		// 10 slots into arrays that must already exist.
		resetMenu();
	}
	 public static final void addMenuItem(String label){
		// There is no capacity check, so adding past the arrays' length throws.
		menuLabels[menuCount]=label;
		menuKinds[menuCount]=1;
		menuValuesPacked[menuCount]=0;
		menuCount++;
	}
	 public static final boolean hasMenuItem(int value, int max){
		final long packed=value<<8|max;
		for(int i=0;i<menuCount;i++){
			// Items match when their value/max ratios are equal or their packed values are
			// identical. So (2,4) matches a stored (1,2).
			if(fixedDiv(value,max)==
			fixedDiv((int)(menuValuesPacked[i]>>8),(int)(menuValuesPacked[i]&0xff))){
				return true;
			}
			if(menuValuesPacked[i]==packed) return true;
		}
		return false;
	 }
	 public static final void addNumericItem(int value, int max){
		menuLabels[menuCount]=null;
		menuKinds[menuCount]=3;
		// The value sits above the low 8 bits and max in them, so max must be 0..255 to keep the
		// two apart.
		menuValuesPacked[menuCount]=value<<8|max;
		menuCount++;
	}
	public static final void resetMenu(){
		menuCount=0;
		menuSelectedIndex=0;
		for(int i=0;i<10;i++){
			menuLabels[i]=null;
			menuKinds[i]=0;
			menuValuesPacked[i]=0;
		}
	}
	public static final void drawMenu(boolean drawBackground){
		GameConfig.graphics.setClip(0,0,240,320);
		menuSelectedIndex=GameConfig.selectedIndex;
		int startX=0;
		if(alignMode==1) startX=menuLeft;
		// Centers the row on the 240-pixel width. Three items 60 wide with gap 10 start at
		// (240-200)/2 = 20.
		if(alignMode==0) startX=(240-(menuCount*itemWidth+((menuCount-1)*itemGap)))>>1;
		if(drawBackground){
			GameConfig.graphics.setColor(borderColor);
			GameConfig.graphics.fillRect(0,menuTop,240,headerHeight-1);
			GameConfig.graphics.fillRect(0,menuTop+headerHeight+itemHeight+1,240,headerHeight-1);
			GameConfig.graphics.setColor(headerColor);
			GameConfig.graphics.fillRect(0,menuTop+headerHeight-1,240,itemHeight+2);
		}
		if(menuArrowStyle==2){
			GameConfig.drawArrow(GameConfig.fonts[10],3,startX-7,menuTop+headerHeight+(itemHeight>>1),-1,0,8);
			GameConfig.drawArrow(GameConfig.fonts[10],2,startX+menuCount*(itemGap+itemWidth)-itemGap+7,menuTop+headerHeight+(itemHeight>>1),1,0,8);
		}
		for(int i=0;i<menuCount;i++){
			if(drawBackground){
				GameConfig.graphics.setColor(itemBackColor);
				GameConfig.graphics.fillRect(startX,menuTop+headerHeight,itemWidth,itemHeight);
			}
			if((GameConfig.keysDown & 0x40020)!=0){
				GameConfig.pulseOn=true;
				GameConfig.pulseTimer=8;
			}
			GameConfig.pulseActive=(GameConfig.pulseTimer>4);
			// While the pulse runs, the selected item is drawn 1 pixel down and right.
			final int pulseShift=((GameConfig.pulseActive && menuSelectedIndex==i)?1:0);
			GameConfig.pulseTimer--;
			if((GameConfig.keysDown | GameConfig.keysRepeat)!=0) GameConfig.animTick=0;
			drawSlot(startX+pulseShift,menuTop+pulseShift,itemWidth,(menuSelectedIndex==i && (GameConfig.animTick % 20)<10),(menuSelectedIndex!=i),true);

			if(menuSelectedIndex==i){
				menuFont=selectedFont;
				menuFontColor=selectedFontColor;

				if(drawBackground){
					GameConfig.graphics.setColor(selectedBorderColor);
					GameConfig.graphics.drawRect(startX,menuTop+headerHeight,itemWidth-1,itemHeight-1);
				}
				if(menuArrowStyle==1){
					GameConfig.drawArrow(GameConfig.fonts[10],1,startX+(itemWidth>>1)-1,menuTop+headerHeight-8,0,-1,8);
					GameConfig.drawArrow(GameConfig.fonts[10],0,startX+(itemWidth>>1)-1,menuTop+itemHeight+headerHeight+8,0,1,8);
				}
			}else{
				menuFont=normalFont;
				menuFontColor=normalFontColor;
				if(drawBackground){
					GameConfig.graphics.setColor(borderColor);
					GameConfig.graphics.drawRect(startX,menuTop+headerHeight,itemWidth-1,itemHeight-1);
				}
			}

			int insetX=0;
			int insetY=0;
			switch(menuKinds[i]){
				case 1: {
					final String label;
					label=(String)menuLabels[i];
					menuFont.measure(label);
					// Centers the label using the width and height that measure leaves in
					// BitmapFont's static fields, clamped at zero.
					insetX =(itemWidth -BitmapFont.textWidth )>>1;
					insetY =(itemHeight-BitmapFont.textHeight)>>1;
					if(insetX<0) insetX=0;
					if(insetY<0) insetY=0;
					menuFont.setPalette(menuFontColor);
					menuFont.drawString(GameConfig.graphics,label,startX+insetX+1,menuTop+headerHeight+insetY,20);
					break;
				}
				case 3:
					final String valueText =""+(menuValuesPacked[i]>>8);
					final String maxText =""+(menuValuesPacked[i] & 0xff);
					// A fraction is drawn with the value on top, a bar piece and max below. The
					// wider bar is used when either number has two digits.
					final int barFrame=(maxText.length()==2 || valueText.length()==2)?124:123;
					final int barWidth=(maxText.length()==2 || valueText.length()==2)?30:19;
					menuFont.setPalette(menuFontColor);
					menuFont.measure(valueText);
					final int valueWidth=BitmapFont.textWidth;
					final int valueHeight=BitmapFont.textHeight;
					menuFont.measure(maxText);
					final int maxWidth=BitmapFont.textWidth;
					final int maxHeight=BitmapFont.textHeight;
					insetX =(itemWidth -valueWidth)>>1;
					insetY =((itemHeight-(valueHeight+1+5+1+maxHeight))>>1);
					menuFont.drawString(GameConfig.graphics,valueText,valueText.equals("1") ? startX+insetX-1 : startX+insetX,menuTop+headerHeight+insetY+1,20);
					int ww2=0;
					if(valueText.length()==2) ww2=0;
					if(maxText.length()!=2) ww2=0;
					// When max is 1, only the value is drawn, with no bar or denominator.
					if((menuValuesPacked[i]&0xff)!=1){
						final int barInsetX =(itemWidth -barWidth)>>1;
						menuFont.drawFrame(GameConfig.graphics,barFrame,startX+barInsetX+0,menuTop+headerHeight+insetY+maxHeight+1,0,0,0);
						insetX =(itemWidth -maxWidth)>>1;
						menuFont.drawString(GameConfig.graphics,maxText,maxText.equals("1") ? startX+insetX-3 : startX+insetX,menuTop+headerHeight+insetY+valueHeight+5+1,20);
					}
					break;
			}
			// Advances one item width plus the gap to the next slot.
			startX+=itemGap+itemWidth;
		}
	}
}
