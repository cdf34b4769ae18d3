/*
 * Runs two number-answer mini-games and prepares a star-path round, all on static state shared
 * with GameConfig. updatePhase and updateTimedPhase are each driven by a phase number: 0 loads
 * tables from levels.dat and starts the screen, 1 advances a per-frame state machine keyed by
 * GameConfig.energy, 2 draws that state, and 3 drops the loaded data. The first game flashes cell
 * patterns on a grid before asking for a typed number. The second sends waves of items past a
 * centre point and checks the player's count against a total it works out itself. The
 * constellation methods load star and path data, sort constellations into pools by path length,
 * and set up how much of a path is already revealed.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Painter {

   /**
    * Prefix joined to every resource name passed to ResourceReader and getResourceAsStream.
    */
   public static String pathSeparator = "/";

   /**
    * Frames spent in the current state of updateTimedPhase; every state change resets it to 0, and
    * state 9 uses 0 to run its one-time setup.
    */
   static long tickCount = 0L;

   static byte[] lvlData;

   static int stage;

   /**
    * Total computed on the first frame of state 9 and compared with the parsed input.
    */
   static int expectedAnswer = 0;

   /**
    * Digits typed in state 9, capped at two characters.
    */
   static String inputText = "";

   /**
    * Time of the last digit; the answer is judged 500 ms after it.
    */
   static long lastTime = 0L;

   static int[] valueTable;

   static boolean[][] grid;

   static int[] curCell;

   static int selected;

   static int mode = 0;

   static int cursorX;

   static int cursorY;

   static int targetX;

   static int targetY;

   static byte[] sizeData;

   static byte[] countData;

   static byte[] timeData;

   static int status = 0;

   static int[][] layout;

   static int[] order;

   static int spacing;

   static int margin;

   static int cellSize;

   static byte[] gridLevels;

   static byte[] bgData;

   static byte[] bim;

   static short[] gridInit;

   static int boardX;

   static int boardY;

   /**
    * Number of patterns flashed in state 4 before input is asked for.
    */
   static int itemCount;

   static int cellCount2;

   /**
    * Columns per grid row: drawBoard places cell i2 at column i2 % invRows and row i2 / invRows.
    */
   static int invRows;

   /**
    * Milliseconds each pattern stays lit; a 500 ms dark gap follows it.
    */
   static int blinkTime;

   /**
    * Index of the pattern now flashing, used as the first index into cellStates.
    */
   static int inputCounter;

   static int blinkCounter;

   static long flashStart;

   static long stateStart;

   /**
    * Indexed [pattern][cell]; a value of 1 draws the lit piece while flashOn is set.
    */
   static int[][] cellStates;

   static String displayText;

   static String headerText;

   static boolean flashOn;

   static boolean waiting;

   static int minSeq;

   static int attempts;

   static int minDelay;

   static int maxSeq;

   static int minPick;

   static int maxDelay;

   /**
    * Pixels added to an item's x position on each tick of state 4.
    */
   static int speed;

   static byte[] speedData;

   static byte[] heightDataB;

   static byte[] heightDataC;

   static byte[] heightDataD;

   static byte[] heightDataE;

   static short[] rangeDataF;

   static short[] rangeDataG;

   static byte[] rangeDataH;

   /**
    * Per constellation, the x coordinate of each star, taken from the high nibble of its packed
    * byte.
    */
   static byte[][] poly;

   /**
    * Per constellation, the y coordinate of each star, taken from the low nibble.
    */
   static byte[][] poly1;

   /**
    * Refers to the same arrays as poly once loadConstellations has run, so lengths read through it
    * are star counts.
    */
   static byte[][] poly2;

   static int constellationItemNum;

   /**
    * Per constellation, the ordered star indices (into poly) that form its path.
    */
   static int[][] starNames;

   static String[] constellationNames;

   static int areaIndex;

   static int ROUND;

   static int TOTAL_ANIMATION;

   static int currentStar;

   static int nextState;

   static int lastStar;

   static boolean[] drawnEdges;

   static boolean[] visibleStars;

   static boolean[] pathStars;

   static int[] starStates;

   static int[] starTimers;

   /**
    * Constellation indices grouped by path length; poolByLength[n] is null when no path has n
    * stars.
    */
   static int[][] poolByLength;

   /**
    * Next read position within each length pool, advanced cyclically by nextFromPool.
    */
   static int[] poolCursor;

   static int nodeIdx;

   static int lastEdge;

   static byte[] lvlData3;

   static byte[] lvlData4;

   static byte[] mathData;

   static byte[] currentLevelData;

   static boolean TIMER_ROUND2;

   static boolean DEBUG_MODE;

   static int weight2;

   static int weight1;

   /**
    * Outside states 7, 8 and 9 the grid shows the current flash pattern; in those states it is
    * drawn blank under the answer box.
    */
   final static void drawBoard() {
      if (GameConfig.energy != 9 && GameConfig.energy != 8 && GameConfig.energy != 7) {
         if (flashOn) {
            for (int i2 = 0; i2 < cellCount2; i2++) {
               // Cells are 37 px apart: with invRows 4, cell 6 is column 2, row 1, so it is drawn
               // at boardX+74, boardY+37.
               int i1 = i2 % invRows;
               int i3 = i2 / invRows;
               if (cellStates[inputCounter][i2] == 1) GameConfig.sprites[0].drawPieces(GameConfig.graphics, 1, boardX + 37 * i1, boardY + 37 * i3, 0, 0, 0); else GameConfig.sprites[0].drawPieces(GameConfig.graphics, 0, boardX + 37 * i1, boardY + 37 * i3, 0, 0, 0);
            }
         } else {
            // Between flashes every cell uses the unlit piece, so no pattern is visible.
            for (int i2 = 0; i2 < cellCount2; i2++) {
               int i1 = i2 % invRows;
               int i3 = i2 / invRows;
               GameConfig.sprites[0].drawPieces(GameConfig.graphics, 0, boardX + 37 * i1, boardY + 37 * i3, 0, 0, 0);
            }
         }
         if (GameConfig.energy != 7 && GameConfig.energy != 8) {
            GameConfig.firstGroupSprites[0].setPalette(6);
            drawTextAt(GameConfig.strings[525], 240, 3 * (9 + GameConfig.firstGroupSprites[0].lineSpacing));
         }
      } else {
         for (int i2 = 0; i2 < cellCount2; i2++) {
            int i1 = i2 % invRows;
            int i3 = i2 / invRows;
            GameConfig.sprites[0].drawPieces(GameConfig.graphics, 0, boardX + 37 * i1, boardY + 37 * i3, 0, 0, 0);
         }
         drawSlot(0, 260, 240, false, false, false);
         GameConfig.firstGroupSprites[0].setPalette(6);
         drawTextAt(headerText, 240, 3 * (9 + GameConfig.firstGroupSprites[0].lineSpacing));
         GameConfig.graphics.setColor(0);
         // Black fill clears the answer area before the digits are drawn over it.
         GameConfig.graphics.fillRect(94, 265, 52, 31);
         GameConfig.firstGroupSprites[7].setPalette(3);
         GameConfig.firstGroupSprites[7].drawTextFormatted(GameConfig.graphics, displayText, 120, 273, 17);
         // blinking cursor behind the typed digits
         if ((blinkCounter & 3) < 2 && displayText.length() < 2) {
            GameConfig.firstGroupSprites[7].measureText(displayText);
            // Cursor starts half a character left of the text centre at x 120, moves 7 further
            // left when nothing is typed, and after one digit moves right 10 for "1" or 17 for any
            // other digit.
            int posX = 120 - BitmapFont.charWidth / 2;
            if (displayText.length() == 0) posX -= 7; else for (int i = 0; i < displayText.length(); i++) {
               if (displayText.substring(i, 1).compareTo("1") == 0) posX += 10; else posX += 17;
            }
            GameConfig.graphics.setColor(0x00FFFFFF);
            GameConfig.graphics.drawLine(posX, 292, posX + 14, 292);
            return;
         }
      }
   }

   public final static void updatePhase(int phase) {
      if (phase == 0) {
         // One flag slot acts as the splash-screen timer for state 1.
         GameConfig.flags = new int[1];
         GameConfig.startLevel();
         try {
            gridLevels = ResourceReader.readBytes(pathSeparator + "levels.dat", 7755, 100);
            bgData = ResourceReader.readBytes(pathSeparator + "levels.dat", 7855, 100);
            bim = ResourceReader.readBytes(pathSeparator + "levels.dat", 7955, 100);
            gridInit = ResourceReader.readShorts(pathSeparator + "levels.dat", 8055, 100);
         } catch (Exception e) { }
         GameConfig.startScreen(2, 0);
         // Starts the timer high; each timeout in phase 1 resets it to 0, so state 1 then waits
         // again.
         GameConfig.flags[0] = 4000 - 1;
      }

      if (phase == 1) {
         blinkCounter++;
         // energy follows pickedOption every frame, so a new state chosen during a frame takes
         // effect on the next one.
         GameConfig.energy = GameConfig.pickedOption;
         if(GameConfig.energy != 1){
          // When the timer reports true, play returns to the splash state with its timer cleared.
          if(GameConfig.updateTimer(true)){
           GameConfig.pickedOption=1;
           GameConfig.energy=1;
           GameConfig.flags[0]=0;
           GameConfig.setSwipe(-5,-5);
           GameConfig.finishTurn();
          }
          GameConfig.updateHold();
         }
         switch (GameConfig.energy) {
           case 0:
            if(GameConfig.updateScreen())
              setState(2);
            break;
           case 1:
            // State 1 idles until the timer reaches 1500 or a key is down or repeating, and only
            // then calls hasCommands.
            GameConfig.flags[0] += GameConfig.frameDelta;
            if(GameConfig.flags[0]<1500){
              if((GameConfig.keysDown|GameConfig.keysRepeat)==0)
                break;
            }
            GameConfig.hasCommands();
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
            // dark until 1300 ms, then inputCounter moves on and the clock restarts.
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
              inputCounter++;
              flashStart=System.currentTimeMillis();
            }
            // After the last pattern the board goes dark and input starts; inputCounter returns to
            // 0 so the next grid replays from its first pattern.
            if(inputCounter==itemCount){
              flashOn=false;
              GameConfig.holdTime=0;
              setState(9);
              displayText = GameConfig.strings[524];
              inputCounter=0;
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
         GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[11]);
         GameConfig.drawTimer();
         // The board draws for every state except 0, 1 and 2; the result box in states 7 and 8 is
         // drawn over it.
         if (GameConfig.energy != 2 && GameConfig.energy != 1 && GameConfig.energy != 0 || GameConfig.energy == 7 || GameConfig.energy == 8) {
           drawBoard();
         } else if (GameConfig.energy == 1) {
           GameConfig.drawSplash();
         } else if (GameConfig.energy == 0) {
           GameConfig.drawScreen(false);
         } else {
           GameConfig.drawNumberBox(GameConfig.introTimer);
         }
         if(GameConfig.energy==7) GameConfig.drawResultBox(true);
         else if(GameConfig.energy==8) GameConfig.drawResultBox(false);
         if(GameConfig.energy>0) GameConfig.drawHud();
      }
      if (phase == 3) {
         gridLevels = null;
         bgData = null;
         bim = null;
         gridInit = null;
         cellStates=null;
         BitmapFont.freeResources();
      }
   }

   public final static void updateTimedPhase(int phase) {
      if (phase == 0) {
         // Flag layout: [1] splash timer, [2] wave count, [3] current wave, [4+w] items in wave w,
         // [10+w] items in wave w left on the board at centre, [20+i] item x, [30+i] item colour
         // or -1, [40+i] item row, [50+c] items per colour, [60+i] item phase, [70+i] pause time,
         // [80] items paused this tick.
         GameConfig.flags = new int[81];
         GameConfig.startLevel();
         GameConfig.executeCommand(2);
         try {
            lvlData = ResourceReader.readBytes(pathSeparator + "levels.dat", 12281, 99);
            speedData = ResourceReader.readBytes(pathSeparator + "levels.dat", 12380, 99);
            heightDataB = ResourceReader.readBytes(pathSeparator + "levels.dat", 12380, 99);
            heightDataC = ResourceReader.readBytes(pathSeparator + "levels.dat", 12578, 99);
            heightDataD = ResourceReader.readBytes(pathSeparator + "levels.dat", 12677, 99);
            heightDataE = ResourceReader.readBytes(pathSeparator + "levels.dat", 12776, 99);
            rangeDataF = ResourceReader.readShorts(pathSeparator + "levels.dat", 12875, 99);
            ResourceReader.readBytes(pathSeparator + "levels.dat", 13073, 99);
            rangeDataG = ResourceReader.readShorts(pathSeparator + "levels.dat", 13172, 99);
            rangeDataH = ResourceReader.readBytes(pathSeparator + "levels.dat", 13370, 99);
         } catch (Exception e) { }
         GameConfig.flags[0] = 0;
         GameConfig.startScreen(2, 0);
         GameConfig.flags[1] = (4000 - 1);
         GameConfig.setSwipe(-5, -5);
      }

      if (phase == 1) {
        GameConfig.energy = GameConfig.pickedOption;
        if(GameConfig.energy != 1){
          // The timer call is told whether the answer state 9 is active.
          if(GameConfig.updateTimer(GameConfig.energy==9)){
            GameConfig.pickedOption=1;
            GameConfig.energy=1;
            GameConfig.flags[1]=0;
            GameConfig.setSwipe(-5,-5);
            GameConfig.finishTurn();
         }
        GameConfig.updateHold();
        }
        switch (GameConfig.energy) {
           case 0:
            if(GameConfig.updateScreen())
              GameConfig.pickedOption=2;
            break;
           case 1:
            GameConfig.flags[1] += GameConfig.frameDelta;
            if(GameConfig.flags[1]<1500){
              if((GameConfig.keysDown|GameConfig.keysRepeat)==0)break;
            }
            GameConfig.hasCommands();
            break;
           case 2:
            if(GameConfig.updateIntro()){
              GameConfig.pickedOption=3;
              tickCount = 0;
              // Returning skips the tickCount increment at the end, so the next state starts on
              // tick 0.
              return ;
            }
            break;
           case 3: {
            // Level mapped to a table row: lvl 50 with 99 entries gives 50*99/100 + 1 = 50.
            byte round = (byte) (GameConfig.lvl * speedData.length / 100 + 1);
            minSeq = interpolateByte(round, lvlData, speedData);
            attempts = interpolateByte(round, lvlData, heightDataB);
            minDelay = interpolateByte(round, lvlData, heightDataC);
            maxSeq = interpolateByte(round, lvlData, heightDataD);
            minPick = interpolateByte(round, lvlData, heightDataE);
            interpolateShort(round, lvlData, rangeDataF);
            maxDelay = interpolateShort(round, lvlData, rangeDataG);
            speed = interpolateByte(round, lvlData, rangeDataH);
            // Wave count is drawn uniformly from minSeq to attempts inclusive: minSeq 2 and
            // attempts 4 give nextInt % 3 + 2, so 2 to 4.
            if(attempts > minSeq) GameConfig.flags[2] = ((GameConfig.rng.nextInt() & 0x7fffffff)%(attempts + 1- minSeq))+ minSeq; else GameConfig.flags[2] = minSeq;
            for(int i = 0;i < GameConfig.flags[2];i++){
              // Each wave's item count is drawn the same way, from minDelay to maxSeq inclusive.
              if(maxSeq > minDelay) GameConfig.flags[4+i] = ((GameConfig.rng.nextInt() & 0x7fffffff)%(maxSeq + 1-minDelay))+minDelay; else GameConfig.flags[4+i] = minDelay;
            }
            GameConfig.flags[3] = 0;
            GameConfig.pickedOption = 10;
            tickCount = 0;
          // -1 marks a colour as unused this round; case 10 turns it into a count the first time
          // that colour is placed.
          for(int i = 0;i < 5;i++)
            GameConfig.flags[50+i] = -1;
          inputText = "";
            return ;
           }

           case 4: {
          int movements = 0;
          // Recounted every tick; a non-zero value makes the draw step animate the centre sprite.
          GameConfig.flags[80] = 0;
          // An item is finished once it is removed (colour -1) or has left past x 304 in phase 2.
          for(int i = 0; i < GameConfig.flags[4+GameConfig.flags[3]];i++)
            if(GameConfig.flags[30+i] == -1 ) movements++;
            else{
              if(GameConfig.flags[60+i]!=1){
                // Phase 0 moves right; phase 1 is held still at the centre.
                GameConfig.flags[20+i] += speed;
                // At x 120 the item is snapped to the centre and a roll from 0 to 99 runs: 26 to
                // 99 removes it, while 0 to 25 leaves it on the board and records it in the wave's
                // and its colour's tallies.
                if(GameConfig.flags[60+i]==0 && GameConfig.flags[20+i] >= 120){
                  GameConfig.flags[20+i] = 120;
                  int r =((GameConfig.rng.nextInt() & 0x7fffffff)%100)+ 0;
                  if(r > 25){
                    GameConfig.flags[30+i] = -1;
                  }else{
                    GameConfig.flags[10+GameConfig.flags[3]]++;
                    int num = GameConfig.flags[30+i];
                    GameConfig.flags[50+num]--;
                  }

                // The item then pauses, whichever branch the roll took.
                GameConfig.flags[60+i] = 1;
                }else if(GameConfig.flags[60+i]==2 && GameConfig.flags[20+i] > 304) movements++;
              }else{
                GameConfig.flags[70+i] += 16;
                // The pause lasts until 16 per tick exceeds maxDelay; the item then enters phase 2
                // and moves on.
                if(GameConfig.flags[70+i] > maxDelay) GameConfig.flags[60+i] = 2; else GameConfig.flags[80]++;
              }
            }
            // The wave ends when all its items are finished; the next wave is set up in state 10,
            // or after the last wave the answer is asked for in state 9.
            if(movements == GameConfig.flags[4+GameConfig.flags[3]]){
              GameConfig.flags[3]++;
              if(GameConfig.flags[3] >= GameConfig.flags[2]){
                GameConfig.holdTime=0;
                GameConfig.pickedOption = 9;
                tickCount=0;
              }else{
                GameConfig.pickedOption = 10;
                tickCount = 0;
              }
            return ;
            }

            break;
           }
           case 10: {

          // Sets up the items of the wave that flags[3] points at.
          int num = GameConfig.flags[4+GameConfig.flags[3]];
          int[] ia =  shuffledIndices(0,5,5);
          for(int i = 0; i < num;i++){
            // Items start off-screen, spaced 72 px apart: item 0 at -64, item 1 at -136, item 2 at
            // -208.
            GameConfig.flags[20+i] = -i * 72 - 64;
            // Colour is taken from the first minPick+1 entries of the shuffled index list.
            int pos = ia[((GameConfig.rng.nextInt() & 0x7fffffff)%(minPick + 1-0))+0];
            GameConfig.flags[30+i] = pos;
            // Row 0 to 3, drawn at y 62 + row*29.
            GameConfig.flags[40+i] = ((GameConfig.rng.nextInt() & 0x7fffffff)%4)+0;
            GameConfig.flags[60+i] = 0;
            GameConfig.flags[70+i] = 0;
            if(pos != -1){
              if(GameConfig.flags[50 + pos] == -1) GameConfig.flags[50 + pos] = 0;
              GameConfig.flags[50 + pos]++;
            }
          }

          GameConfig.flags[10+GameConfig.flags[3]] = 0;
          GameConfig.pickedOption = 4;
          tickCount = 0;
          return ;
           }

           case 7:
            if(GameConfig.updateFlash()){
                GameConfig.pickedOption = 3;
                tickCount = 0;
                return ;
            }
            break;
           case 8:
            if(GameConfig.updateFlash()){
                GameConfig.pickedOption = 3;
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
              GameConfig.keysPressedNow = 0;
              inputText = inputText + (char)('0' + i);
              lastTime = System.currentTimeMillis();
            }
          }
          // Once a digit has been entered and 500 ms pass without another, the number is judged
          // and the turn is scored.
          if(System.currentTimeMillis() - lastTime > 500){
            if(inputText != ""){
              int num2 = Integer.parseInt(inputText);
              if(num2 == expectedAnswer){
                GameConfig.pickedOption = 7;
                GameConfig.advanceTurn(true);
                tickCount = 0;
              }else{
                GameConfig.pickedOption = 8;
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
         GameConfig.drawMessage(GameConfig.graphics, GameConfig.strings[6]);
         if(GameConfig.energy == 0){
            GameConfig.drawScreen(false);return;
          }
         GameConfig.drawTimer();

         if(GameConfig.energy != 2)   GameConfig.sprites[1].drawPieces(GameConfig.graphics, 0, 120, 50, 0, 0, 0);
         // Items are drawn only after state 4 has run once, so their positions from state 10 are
         // not shown before they move.
         if(GameConfig.energy == 4 && tickCount > 0) {
          for(int i = 0;i < GameConfig.flags[4+GameConfig.flags[3]];i++){
            if(GameConfig.flags[30+i] >= 0){
              GameConfig.sprites[1].drawPieces(GameConfig.graphics, 1, GameConfig.flags[20+i], 62 + GameConfig.flags[40+i]*29, 0, 0, 0);
              // Palette is chosen by the item's colour index.
              GameConfig.sprites[0].setPalette(GameConfig.flags[30+i]);
              GameConfig.sprites[0].drawPieces(GameConfig.graphics, 0, GameConfig.flags[20+i], 62 + GameConfig.flags[40+i]*29, 0, 0, 0);
            }
          }
         }
         if(GameConfig.energy != 2) {
         // The centre sprite shows a still frame when no item is paused and otherwise cycles its
         // frames with tickCount.
         if(GameConfig.flags[80]==0)
         GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 0, 0, 120, 50, 0, 0, 0); else
         GameConfig.sprites[1].drawFrameAt(GameConfig.graphics, 1, (int)(tickCount % GameConfig.sprites[1].getFrameCount(1)), 120, 50, 0, 0, 0);
         }
         // The answer box appears from state 3 onward.
         if(GameConfig.energy>=3){
           drawSlot(0, 255, 240, false, false, false);
           GameConfig.graphics.setColor(0);
           GameConfig.graphics.fillRect(93, 261, 52, 31);
           GameConfig.firstGroupSprites[7].setPalette(3);
           GameConfig.firstGroupSprites[7].drawTextFormatted(GameConfig.graphics, inputText, 120,266 , 17);
         }
         if(GameConfig.energy==9){
           GameConfig.firstGroupSprites[0].setPalette(6);
           drawTextAt(GameConfig.strings[215] , 225, BitmapFont.charHeight +4 );
           // blinking cursor behind the typed digits
           if((tickCount & 3) < 2 && inputText.length() < 2){
                GameConfig.firstGroupSprites[7].measureText(inputText);
                int xx = 120 - BitmapFont.charWidth/2;
                if(inputText.length() == 0)xx  -= 7;
                else for(int i = 0;i < inputText.length();i++){
                  if(inputText.substring(i,1).compareTo("1") == 0) xx  += 10;
                  else xx  += 17;
                }
                GameConfig.graphics.setColor(0xFFFFFF);
                GameConfig.graphics.drawLine(xx, 288, xx+14, 288);
            }
          }else {
           if(GameConfig.energy==1)
            GameConfig.drawSplash();
           else if(GameConfig.energy==2)
            GameConfig.drawNumberBox(GameConfig.introTimer);
           else if(GameConfig.energy==7)
            GameConfig.drawResultBox(true);
           else if(GameConfig.energy==8)
            GameConfig.drawResultBox(false);
         }
         if(GameConfig.energy > 0)
          GameConfig.drawHud();
      }
      if (phase == 3) {
         speedData = null;
         heightDataB = null;
         heightDataC = null;
         heightDataD = null;
         heightDataE = null;
         rangeDataF = null;
         rangeDataG = null;
         rangeDataH = null;
         BitmapFont.freeResources();
      }
   }

   final static void markRandomChosen(int ai, int totalVal) {
      // Counts the stars that are still hidden, and caps the request at that count so the random
      // loop below always ends.
      int cnt = 0;
      for (int i = 0; i < poly2[ai].length; i++) {
        if (!visibleStars[i]) cnt++;
      }
      if (totalVal > cnt) totalVal = cnt;
      while (totalVal > 0) {
         // Picks are drawn over all stars and retried whenever they land on one already visible:
         // with 10 stars, 4 visible and a request of 8, exactly 6 new stars are shown.
         int ridx = ((GameConfig.rng.nextInt() & 0x7fffffff)%(poly2[ai].length - 1 - 0 + 1))+0;
         if (!visibleStars[ridx]) {
            visibleStars[ridx] = true;
            totalVal--;
         }
      }
   }

   private static void setupRound2() throws RuntimeException {
      resetRound2();
      // Wanted path length is one more than the table value for the next level.
      nodeIdx = 1 + interpolateByte((byte)(GameConfig.lvl+1),lvlData3,lvlData4);
      areaIndex = nextFromPool(nodeIdx);
      // If no pool exists at or above the wanted length, the search restarts from lastEdge, which
      // resetRound2 has set to 0, so it then takes the shortest available pool.
      if(areaIndex == -1) areaIndex = nextFromPool(lastEdge);
      else lastEdge = nodeIdx;
      byte diff= interpolateByte((byte)(GameConfig.lvl+1),lvlData3,mathData);
      // ROUND is the path position where drawing starts; the clamp keeps it on the last star at
      // most.
      ROUND = lastEdge - diff - 1;
      if(ROUND > starNames[areaIndex].length -1) ROUND = starNames[areaIndex].length -1;
      drawnEdges = new boolean[starNames[areaIndex].length];
      visibleStars = new boolean[poly2[areaIndex].length];
      pathStars = new boolean[poly2[areaIndex].length];
       // Every path star is shown and marked as on the path; edges before ROUND count as drawn,
       // and stars up to and including ROUND get state 2.
       for(int i = 0;i < starNames[areaIndex].length;i++){
        visibleStars[starNames[areaIndex][i]] = true;
        pathStars[starNames[areaIndex][i]] = true;
        if(i >= ROUND ){
          if(i == ROUND) {setNodeState(starNames[areaIndex][i],2);}
          drawnEdges[i] = false;
        }else{
          drawnEdges[i] = true;
          setNodeState(starNames[areaIndex][i],2);
        }
      }

      // Edges left to draw: a 7-star path with ROUND 3 leaves 3 (stars 3-4, 4-5 and 5-6).
      TOTAL_ANIMATION = starNames[areaIndex].length-ROUND-1;
      currentStar = starNames[areaIndex][ROUND];
      lastStar = currentStar;
      // show dots in area
      markRandomChosen(areaIndex, interpolateByte((byte)(GameConfig.lvl+1),lvlData3,currentLevelData));
      updateNeighbors();
      nextState = 2;
      TIMER_ROUND2 = true;
      // Holding key bit 0x400 while the round is set up turns on DEBUG_MODE.
      if((GameConfig.keysRepeat&0x400)!=0) DEBUG_MODE = true;
   }

   // index of the path edge joining the two stars, or -1
   final static int hasNeighbor(int from,int to){
     int ls = starNames[areaIndex].length;
     for(int i = 0;i < ls;i++) {
        if(starNames[areaIndex][i] == from){
          // Edge i joins path[i] and path[i+1], so with path {5,2,9}, going from 9 to 2 returns 1.
          if(i + 1 < ls && starNames[areaIndex][i+1] == to) return i;
          if(i > 0 && starNames[areaIndex][i-1] == to) return i - 1;
        }
      }
      return -1;
   }

   final static void setInputState(int state) {
      GameConfig.pickedOption = state;
   }

   final static void loadConstellations() throws IOException {
       int mj =0;
       int ma = 0;
        // Layout: a count byte, then for each constellation a zero-terminated name, a star count,
        // one packed byte per star, a path length, and one star index byte per path step.
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(pathSeparator + "constellations.dat"));
        int count = dis.readUnsignedByte();
        constellationNames = new String[count];
        poly = new byte[count][];
        poly1 = new byte[count][];
        poly2 = poly;
        starNames = new int[count][];
        for(int i = 0;i < count;i++){
            constellationNames[i] = new String();
            byte ch;
          while((ch=dis.readByte())!=0){
            constellationNames[i] = constellationNames[i] + (char)ch;
          }
            int j9 = dis.readUnsignedByte();
            poly[i] = new byte[j9];
            poly1[i] = new byte[j9];
            // Largest star count, used to size starStates and starTimers.
            if(j9 > ma){
              ma = j9;
            }
            // each star packs x in the high nibble and y in the low nibble
            for(int j = 0;j < j9;j++){
                int j8=dis.readUnsignedByte();
                poly[i][j] = (byte)(j8>>4);
                poly1[i][j] = (byte)(j8&0xF);
            }
            j9 = dis.readUnsignedByte();
            starNames[i] = new int[j9];
            // Longest path, used to size the pools.
            if(j9 > mj) mj = j9;
            for(int j = 0;j < j9;j++){
              starNames[i][j] = dis.readUnsignedByte();
            }
        }
        constellationItemNum = poly2.length;
        dis.close();
        poolByLength = new int[mj+1][];
        poolCursor = new int[mj+1];
        for(int i = 0;i < constellationItemNum;i++)
        poolCursor[starNames[i].length]++;
        for(int i = 1;i <= mj;i++)
          if(poolCursor[i] != 0){
            poolByLength[i] = new int[poolCursor[i]];
            for(int j = 0;j < poolCursor[i];j++)
              poolByLength[i][j] = -1;
          }
        // spread constellations over random free slots of their path-length pool
        for(int i = 0;i < constellationItemNum;i++)
        {
          int l1 = starNames[i].length;
          int slot;
          // Retries until it hits an empty slot; this always succeeds because each pool is exactly
          // as large as the number of paths of that length.
          do slot = ((GameConfig.rng.nextInt() & 0x7fffffff)%(poolCursor[l1]-1-0+1))+0;
          while(poolByLength[l1][slot] >= 0);
          poolByLength[l1][slot] = i;
        }
        // Counts are cleared so each entry can now act as the read cursor of its pool.
        for(int i = 1;i <= mj;i++)
        poolCursor[i] = 0;
        starStates = new int[ma];
        starTimers = new int[ma];
    }

   final static int nextFromPool(int from) {
        int edge = -1;
        // Searches upward from the requested length to the first non-empty pool: with pools for
        // lengths 4 and 6, a request for 5 is served from pool 6.
        for(int i = from;i < poolByLength.length;i++)
        if(poolByLength[i] != null){
          // Returns the entry at the cursor and wraps the cursor, so repeated calls cycle through
          // the pool in its shuffled order.
          edge = poolByLength[i][poolCursor[i]];
          poolCursor[i] = (poolCursor[i]+1)%poolByLength[i].length;
          break;
        }
        // -1 when no pool exists at or above the requested length.
        return edge;
    }

   final static void resetRound2() {
      drawnEdges = null;
      // Only the per-star arrays are kept and zeroed; the path arrays are rebuilt by setupRound2.
      for(int i = 0;i < starStates.length;i++) {
        starStates[i] = 0;
        starTimers[i] = 0;
      }
      visibleStars= null;
      pathStars = null;
      lastEdge = 0;
      System.gc();
    }

    final static int loadRange(int x1, int y1, int x2, int y2){
      int  dx = Math.abs(x2 - x1);
      int  dy = Math.abs(y2 - y1);
      // XOR swap puts the smaller difference in dx: (0,0) to (8,3) gives dx 3 and dy 8, the same
      // as (0,0) to (3,8).
      if(dx > dy){dx ^= dy;dy ^= dx;dx ^= dy;}
      int r1 = intToFixed(dx);
      int r2 = intToFixed(dy);
      // Each difference is scaled by its own fixed-point weight (weight2 for the smaller, weight1
      // for the larger), and the sum is converted back to an integer.
      return fixedToInt(fixedMul(weight2, r1) + fixedMul(weight1, r2));
  }
}
