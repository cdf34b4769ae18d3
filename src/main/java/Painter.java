/*
 * Holds the game's shared static state: grid, level, menu, unit, map, save and text data.
 * Alongside it sit helpers for level-table interpolation, clipped rectangle fills, slot and text
 * drawing, random index picks, cell checks on the visited grid and colour-tagged strings. Drawing
 * helpers go through GameScreen's shared graphics and sprites, and the random helpers draw from
 * GameScreen.rng rather than the local Random. interpolateByte, interpolateShort and
 * interpolateInt each find the bracketing pair of levels and then hand the arithmetic to
 * interpolateLong. isSafeCell and allColumnsOccupied read visited, which must be allocated first,
 * and colorIndex bounds how much of it allColumnsOccupied scans.
 */
import java.util.Random;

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
     * Number of first-index entries of visited that allColumnsOccupied checks, so it must not
     * exceed visited.length.
     */
    static int colorIndex;
    static int[] rowCounts;
    /**
     * Indexed [column][row] by isSafeCell and allColumnsOccupied; isSafeCell needs at least eight
     * columns and every column needs 30 rows.
     */
    static boolean[][] visited;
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
    static int colorCount;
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
    static byte difficulty;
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
    static short[] valueTable;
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
     * Separate from GameScreen.rng, which the shuffling and cell-picking helpers below draw from
     * instead.
     */
    static Random random = new Random();
    static int maxValue = 62;
    static int minValue = 2;
    static int stepCount = 20;
    static int stepSize = 10;
    static int percentLimit = 80;
    static int memoryLimit = 4194304;
    static int retryCount = 10;
    static int lastChoice = -1;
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
    static final int[] slotOrder;
    static final int[][] slotGroups;
    static final int[] directionOrder;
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
    static String[] menuLabels;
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
    static int targetX;
    static int targetY;
    static int radius;
    static int angle;
    static int angleStep;
    static int rotation;
    static int rotationSpeed;
    static int zoom;
    static int zoomStep;
    static int zoomTarget;
    static int[][] vertices;
    static int originX;
    static int originY;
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
    static int frameCount;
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
        // Answer buffers get fixed sizes here: 180 entries in operandsB and nine answer slots each
        // in answerOptions and answerResults.
        operandsB = new short[180];
        answerOptions = new short[9];
        answerResults = new short[9];
        pickedAnswer = -1;
        answerLocked = false;
        answerCount = 0;
        hintTarget = -1;
        // Sixteen entries covering 0 to 17 except 3 and 5; the first nine run in order, the rest
        // are mixed.
        slotOrder = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0};
        // Group 0 covers indices 0 to 8 and group 1 covers 9 to 13.
        slotGroups = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 11, 12, 13}};
        directionOrder = new int[]{0, 1, 2, 3};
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
        randomSeedA = randomInRange(41, 100);
        randomSeedB = randomInRange(9412, 10000);
        textLength = 0;
        particleCount = 0;
        comboCount = 0;
        centerX = 120;
        centerY = 150;
        radius = 60;
        // The origin copies the centre by value, so later changes to centerX or centerY do not
        // move it.
        originX = centerX;
        originY = centerY;
        lineThickness = 2;
        touchPoints = new int[2][2];
        keyPressed = 0;
        keyRepeat = 1;
        firstRun = true;
        // Read once at class load; later changes to the setting are not reflected here unless
        // something reassigns it.
        configValue = settingValue(1);
        int[] angleSteps = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
        int[] angleOffsets = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113,
                590539, 635965, 681391, 726817};
        cacheObjects = new Object[10];
        cacheKeys = new int[10];
        cacheTimes = new long[10];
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
        long inMin2, inMax2;

        long low  = 0, high = 0, retInterval  = 0;


        inMin2 = inMin;

	    inMax2 = inMax;

	    // The swap only orders the bounds for the range check below; the return formula still uses
	    // inMin and inMax as passed, so a reversed input range also maps correctly. Example:
	    // toFind 5, in [10,0], out [0,100] gives 0 + (5-10)*100/(0-10) = 50.
	    if (inMin2 > inMax2) {
	    	retInterval = inMin2;
	    	inMin2 = inMax2;
	    	inMax2 = retInterval;
	    }

	    // A value outside the range, or an input range of zero width, throws instead of dividing
	    // by zero; the message shows the arguments as given, before the swap.
	    if (toFind < inMin2 || toFind > inMax2 || inMin2 == inMax2)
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
     * GameScreen.categoryIndex in GameScreen.bgColors.
     */
    public static final void drawSlot(final int x, final int y, final int width, final boolean alternate, final boolean highlighted, final boolean border)
    {
        GameScreen.graphics.setColor(highlighted ? 7765136 : GameScreen.bgColors[alternate ? GameScreen.categoryIndex + 6 : GameScreen.categoryIndex]);
		GameScreen.graphics.fillRect(x, y, width, 41);

 		// The frame is drawn after the fill, so it sits on top of it at the same size.
 		if (border) {
        	GameScreen.drawFrame(x, y, width, 41, 2, 15658734);
        }
    }

	/**
	 * Returns max distinct values from [index, limit) in random order,
	 * or null if the range holds fewer than max values.
	 */
    static final int[] shuffledIndices(final int index, final int limit, final int max)
    {
        int[]  tmpShort, floodRand, retShort;
        int j, temp;
    	int i = 0;
		int k = 0;

        // Room is checked before anything is allocated; a max of 0 with a non-empty range yields
        // an empty array.
        if ((limit - index) < max) return null;
        tmpShort = new int[limit - index];
        floodRand = new int[limit - index];

    	// Each candidate gets a random key from 0 to 999. Equal keys keep their relative order,
    	// because only a strictly greater key triggers a swap.
    	for (i = index; i < limit; i++) {
			tmpShort[k] = i;
			floodRand[k] = ((GameScreen.rng.nextInt() & 0x7fffffff) % 1000)+0;
			k++;
		}

        // sort by the random keys, restarting the scan after every swap
        for (j = 0; j < tmpShort.length - 1; j++)
          if ( floodRand[j] > floodRand[j+1] ) {
			  temp = tmpShort[j];
			  tmpShort[j] = tmpShort[j+1]; tmpShort[j+1] = temp;

			  temp = floodRand[j];
			  floodRand[j] = floodRand[j+1]; floodRand[j+1] = temp;
			  // Setting j to -1 makes the loop increment bring it back to 0, so the scan restarts
			  // from the front. Sorting ends only after a full pass with no swaps.
			  j = -1;
		  }

        // The first max entries of the sorted list form the random pick. Example: index 3, limit
        // 6, max 2 with keys {700, 120, 450} sorts to {4, 5, 3} and returns {4, 5}.
        retShort = new int[max];
        for (k = 0; k < retShort.length; k++) {
        	retShort[k] = tmpShort[k];
        }
    	return retShort;
    }

    /**
     * Fills a rectangle clipped to the 240x320 screen, restoring the previous colour.
     */
    static final void fillClippedRect(final Graphics graphics, final int color, final int x, final int y, final int w, final int h, final int reserved)
    {
        int tempX, tempY, tempW, tempH;
        // The earlier colour is read from GameScreen.graphics and written back to graphics at the
        // end. The caller's colour therefore survives when both refer to the same context.
        int currentShade = GameScreen.graphics.getColor();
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
        int currentShade = GameScreen.graphics.getColor();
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
            GameScreen.firstGroupSprites[0].setPalette(6);
            GameScreen.firstGroupSprites[0].drawWrappedText(GameScreen.graphics, s, 120, yStart + yOff, 216, 320, 3, true);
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
    static final boolean isSafeCell(final int x, final int y, int dir)
    {
		// For even x the step shrinks: dir 4 becomes 3 and dir 6 becomes 4. For odd x dir is used
		// as given, and a dir of 0 there makes y % dir below throw ArithmeticException.
		if (x % 2 == 0)	dir = dir / 2 + 1;

		// Only rows 1 to 28 qualify, so y-1 and y+1 stay inside the 30 rows of visited[x]. The y >
		// 0 and y < 30 tests inside this branch therefore always hold.
		if (y != 0 && y < 29) {
			if (y > 0 && visited[x][y-1]) {
				return false;
			}
			if (y < 30 && visited[x][y+1]) {
				return false;
			}
	        // Columns run from 0 to 7; an edge column skips the neighbours on its missing side.
	        if (x > 0)
	        {
		        if (visited[x-1][y]) {
	            	return false;
	            }
	            if ((y > 0) && visited[x-1][y-1]) {
	            	return false;
	            }
	            if ((y < 30) && visited[x-1][y+1]) {
	            	return false;
	            }
	        }
	        if (x < 7)
	        {
	        	if (visited[x+1][y]) {
	            	return false;
	            }
	            if ((y > 0) && visited[x+1][y-1]) {
	            	return false;
	            }
	            if ((y < 30) && visited[x+1][y+1]) {
	            	return false;
	            }
	        }

	        // The draw gives 0 to 100 and only 51 to 100 pass, 50 of 101 values, so a free cell
	        // whose y is a multiple of dir is accepted about 49.5% of the time. Example: x 3, dir
	        // 4, y 8 can pass, while y 6 never does.
	        if ((y % dir == 0) && (((GameScreen.rng.nextInt() & 0x7fffffff) % 101)+0 > 50)) {
	            return true;
	        }

	        return false;
		}
        return false;
    }

    /**
     * Returns true if every row holds at least one filled cell.
     */
    static final boolean allColumnsOccupied()
    {
        boolean found = true;
    	int i, j = 0;

    	// The outer loop walks visited's first index up to colorIndex and the inner loop its 30
    	// second-index entries. The first index with no true entry returns false at once. When
    	// colorIndex is 0 the loop never runs and the result is true.
    	for (i = 0; i < colorIndex; i++)
        {
        	found = false;
            for (j = 0; j < 30; j++) //30 = cell columns
        	{
            	if (visited[i][j]) {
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
        int i = -1;
		int sc = -1;

        // Each known tag picks a string index and a code. Any other tag leaves i at -1, so
        // GameScreen.strings[-1] below throws ArrayIndexOutOfBoundsException.
        switch (tag) {
        	case 0: i = 249; sc = 12; break;
        	case 1:	i = 248; sc = 10; break;
        	case 2: i = 252; sc = 4; break;
        	default: break;
        }

		// The code is written in hex after a caret and the text is closed with ^6. Example: tag 0
		// gives "^c" + strings[249] + "^6", and tag 1 gives "^a" + strings[248] + "^6".
		return new StringBuffer()
				 .append("^").append(Integer.toHexString(sc))
			    .append(GameScreen.strings[i])
			    .append("^").append(Integer.toHexString(6))
			    .toString();
    }
}
