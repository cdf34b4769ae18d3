/**
 * Runs a timed mini-game and draws a horizontal option menu, all through static state shared
 * between these methods and Game. The game side goes through updateState. Phase 0 loads per-level
 * tuning tables from levels.dat. Phase 1 steps a state machine kept in Game.pickedOption: splash,
 * intro, level setup, play, then win or fail. Phase 2 draws the current state and phase 3 drops
 * the tables. During play, sizes, positions and a sweep angle oscillate every frame, and a key
 * press checks whether the target band fits inside the ball's band. The rest is 16.16 fixed-point
 * math (rotation, sine, cosine, square root) and a menu built by configureMenu, then addMenuItem
 * or addNumericItem, then drawMenu.
 */
public final class Painter {
	public static String pathSeparator="/";
	static int count,columnCount,colorIndex,colorTally[];
	static boolean visited[][];
	static int colCounts[],columnIdx[],colors[],countR,countS;
	static boolean flagT;
	static int menuSelection=0,frame=0;
	static int pairCount,adjacency[][],roundIndex,cellS;
	static int cursorIndex=0;
	static byte mazeCells[][];
	static int distances[][];
	static int angleSteps[],colOffsets[];
	static byte assetG[];
	static final int PALETTE[]={0xff0000,0x00ff00,0x0000ff,0xffff00,0xff00ff,0xff8000};
	static int colorIndices[],colorCountAj,colorCountAk,colorCountAl,currentGrid[];
	static byte levelTargetStep[];
	static byte levelPaddleMin[];
	static byte levelPaddleMax[];
	static byte levelBallSize[];
	static byte levelPaddleStep[];
	static byte levelAngleStep[];
	static byte levelBallSpeed[];
	static byte levelBallBlink[];
	static byte levelTargetBlink[];
	static byte levelPieceSpread[];
	static int ballX,ballY,ballDx,ballDy,ballRadius,ballSize,paddleStep,paddleMax,paddleMin,pieceCount,angleSweep,angleStep,pieceCells[][],drawX,drawY,targetX,targetSize,segmentCount,targetStep,	targetMax,targetMin,polygonB[][],rotationMatrix[][];
	 /**
	  * Moves the ball and the second draw origin by the same velocity, and only while Game.subMode
	  * is 2. initLevel starts both at the same point, so the two polygons stay together.
	  */
	 static final void moveBalls(){
	 	if(Game.subMode==2){
	 		ballX+=ballDx;
	 		ballY+=ballDy;
	 		drawX+=ballDx;
	 		drawY+=ballDy;
	 	}
	 }

	static boolean targetDirection,paddleDirection,spinClockwise;
	static int spinOffset,ballBlink,targetBlink,frameCounter,navState;

	static boolean resultPending;
	public static int angle;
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
	static int menuArrowStyle,itemWidth,itemHeight,itemGap,menuTop,menuLeft,selectedBorderColor,itemBackColor,headerColor,borderColor,headerHeight,selectedIndex2,alignMode;
	 /**
	  * Builds a scaled rotation with [0][0]=[1][1]=scale*c, [1][0]=scale*s and [0][1]=-scale*s.
	  * The four quarter-turn angles skip fixedCos/fixedSin and take their magnitude from the
	  * static field angle.
	  */
	 static final void setRotation2(int rot, int scale){
	 		int i=0,j=0;
	 		if(rot==0){
	 			i=angle;
	 			j=0;
	 		}else if(rot==102943){
	 			j=angle;
	 			i=0;
	 		}else if(rot==205887){
	 			i=-angle;
	 			j=0;
	 		}else if(rot==308829){
	 			j=-angle;
	 			i=0;
	 		}else{
	 			i=fixedCos(rot);
	 			j=fixedSin(rot);
	 		}
			int ld=fixedMul(scale,i);
		 	int rd=fixedMul(scale,j);
		 	rotationMatrix[0][0]= ld;
		 	rotationMatrix[1][0]= rd;
		 	rotationMatrix[0][1]=-rd;
		 	rotationMatrix[1][1]= ld;
	 }
	 static final void rotateInPlace(int v[]){ rotateVector(v,v);}
	 /**
	  * Both inputs are copied to locals first, so rotateInPlace can pass one array as input and
	  * output without r[1] reading an overwritten r[0].
	  */
	 static final void rotateVector(int v[], int r[]){
			final int A=v[0];
			final int B=v[1];
			r[0]= fixedMul(rotationMatrix[0][0],A)+fixedMul(rotationMatrix[1][0],B);
			r[1]= fixedMul(rotationMatrix[0][1],A)+fixedMul(rotationMatrix[1][1],B);
	 }

	/**
	 * Thickness 1 uses a plain drawLine. Otherwise a quad is filled from the endpoints shifted
	 * half the thickness perpendicular to the line, and each end is capped with a filled circle.
	 */
	static final void drawThickLine(int x1, int y1, int x2, int y2, int Tickness){
		if(Tickness==1){
			Game.graphics.drawLine(x1,y1,x2,y2);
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
		final int w=fixedSqrt(intToFixed((dx*dx)+(dy*dy)));
		// t is half the thickness in 16.16, so a thickness of 5 gives 2.5.
		final int t=fixedDiv(Tickness,2);
		// ox and oy are the half-thickness scaled along the unit direction. Swapping them below
		// gives the perpendicular. A horizontal line of thickness 4 gives ox=2 and oy=0, so the
		// corners sit 2 pixels above and below each endpoint.
		final int ox=fixedToInt(fixedRound(fixedDivide(fixedMul(t,intToFixed(dx)),w)));
		final int oy=fixedToInt(fixedRound(fixedDivide(fixedMul(t,intToFixed(dy)),w)));
		// offsets are perpendicular to the line direction
		fillQuad(
			x1+oy,y1-ox,
			x1-oy,y1+ox,

			x2+oy,y2-ox,
			x2-oy,y2+ox
		 );
		Game.graphics.fillArc(x1-(Tickness/2),y1-(Tickness/2),Tickness,Tickness,0,360);
		Game.graphics.fillArc(x2-(Tickness/2),y2-(Tickness/2),Tickness,Tickness,0,360);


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
		Game.graphics.fillTriangle(x[0],y[0],x[1],y[1],x[2],y[2]);
		if((x[1]<=x[0] && x[3]<=x[2]) || ((x[0]<=x[1] && x[2]<=x[3]))){
			Game.graphics.fillTriangle(x[1],y[1],x[2],y[2],x[3],y[3]);
		}else{
			Game.graphics.fillTriangle(x[0],y[0],x[2],y[2],x[3],y[3]);
		}
	}
	static final void setState(final int state){
		Game.pickedOption=state;
		// Setting -1 lets the increment at the start of the next phase-1 update make frameCounter
		// 0 on the first frame of the new state.
		frameCounter=-1;
	}
	 static final boolean isCatcherAligned(){
			// The angle is (n-2)/n of PI/2, half the interior angle of an n-sided regular polygon.
			// For n=4 it is PI/4, and sin is about 0.707.
			final int angle2=fixedDivide(fixedMul(intToFixed(pieceCount-2),102943),intToFixed(pieceCount));
			final int wd=fixedToInt(fixedDivide(intToFixed(ballSize),fixedSin(angle2)));
			final int max=ballRadius+(ballSize/2);
			final int min=ballRadius-(wd/2);
			// True when the target span [targetX-size/2, targetX+size/2] lies within [min, max].
			// With ballRadius 60, ballSize 10 and n=4, wd is 14, min is 53 and max is 65. Then
			// targetX 58 gives 57..59, which passes.
			if((targetX-(targetSize/2))>=min && (targetX+(targetSize/2))<=max){
				return true;
			}
			return false;
	}
	 static final void handleResultInput(){
			Game.handleNavigation(0,navState);
			// A press decides the round at once, to win state 7 or fail state 8. Clearing
			// resultPending makes the play case skip its animation for this frame.
			if((Game.keysDown & 0x40020)!=0){
				if(isCatcherAligned()){
					Game.advanceTurn(true);
					setState(7);
				}else{
					Game.advanceTurn(false);
					setState(8);
				}
				resultPending=false;
			}
	}
	 static final void initLevel(){
		resultPending=true;
		Game.holdTime=0;
		ballX=120;
		ballY=150;
		ballDx=((Game.rng.nextInt() & 0x7fffffff)%2==0 ? 1 : -1) * levelBallSpeed[Game.level];
		ballDy=((Game.rng.nextInt() & 0x7fffffff)%2==0 ? 1 : -1) * levelBallSpeed[Game.level];
		ballRadius=60;
		ballSize=levelBallSize[Game.level];
		// The modulus is levelPieceSpread, so pieceCount falls in 3..spread+2. A spread of 4 gives
		// 3 to 6 sides. A spread of 0 makes the modulus zero and throws.
		pieceCount=(byte)((Game.rng.nextInt() & 0x7fffffff) %((levelPieceSpread[Game.level]+2)-3 +1)+3);
		pieceCells=new int[pieceCount][2];
		angleStep=levelAngleStep[Game.level];
		paddleStep=levelPaddleStep[Game.level];
		angleStep=levelAngleStep[Game.level];
		paddleMax=levelPaddleMax[Game.level];
		paddleMin=levelPaddleMin[Game.level];
		angleSweep=0;
		ballBlink=levelBallBlink[Game.level];
		drawX=ballX;
		drawY=ballY;
		// Random start position in 10..60.
		targetX=(byte)((Game.rng.nextInt() & 0x7fffffff)%(60-10+1)+10);
		targetSize=2;
		segmentCount=pieceCount;
		polygonB=new int[segmentCount][2];
		targetStep=levelTargetStep[Game.level];
		// By operator precedence the modulus is 16, so with ballRadius 60 the upper turn point is
		// 65..80.
		targetMax=(Game.rng.nextInt() & 0x7fffffff)%(ballRadius+10-ballRadius+5+1)+(ballRadius+5);
		// Lower turn point falls in 10..ballRadius-10, which is 10..50.
		targetMin=(Game.rng.nextInt() & 0x7fffffff)%((ballRadius-10)-(10) +1)+10;
		targetBlink=levelTargetBlink[Game.level];
		spinOffset=((Game.rng.nextInt() & 0x7fffffff)%2==0 ? 0 : 45);
		spinClockwise=((Game.rng.nextInt() & 0x7fffffff)%2==0);
		// Builds and transforms both shapes once at sweep 0, so the first frame has geometry
		// before any update runs.
		buildPolygonB(segmentCount,targetX,spinOffset);
		buildPolygonA(pieceCount,ballRadius,spinOffset);
		transformPolygonB(angleSweep, (int)angle);
		transformPolygonA(angleSweep, (int)angle);

	}
	 static final void drawGame(){
		Game.graphics.setColor(0x000000);
		if(Game.subMode==2 && ballBlink==1){
			if((frameCounter % (4*2))<(2*2)){
				drawPolygonA(ballX,ballY,ballSize);
			}
		}else{
			drawPolygonA(ballX,ballY,ballSize);
		}
		Game.graphics.setColor(0x5766f5);
		if(Game.subMode==2 && targetBlink==1){
			if((frameCounter % (4*2))<(2)){
				drawPolygonB(drawX,drawY,targetSize);
			}
		}else{
			drawPolygonB(drawX,drawY,targetSize);
		}
		Game.firstGroupSprites[0].setPalette(6);
		drawTextAt(Game.strings[212],285,40);
	}
public static final void updateState(int phase){
	if(phase==0){
		Game.flags=new int[1];
		Game.startLevel();
		try{
			// The first 100-byte block is read and discarded. Each following table is 100 bytes,
			// one byte per level, indexed by Game.level.
			final int idxOffS=4762;
			final int idxLenS=100;
			ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS,idxLenS);
			levelTargetStep=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS,idxLenS);
			levelPaddleMin=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*2,idxLenS);
			levelPaddleMax=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*3,idxLenS);
			levelBallSize=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*4,idxLenS);
			levelPaddleStep=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*5,idxLenS);
			levelAngleStep=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*6,idxLenS);
			levelBallSpeed=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*7,idxLenS);
			levelBallBlink=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*8,idxLenS);
			levelTargetBlink=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*9,idxLenS);
			levelPieceSpread=ResourceReader.readBytes(pathSeparator+"levels.dat",idxOffS+idxLenS*10,idxLenS);
		}catch(Exception ex){ }
		Game.setSubMode(2,0);
		Game.flags[0]=3999;
	}
	if(phase==1){
		// Game.energy mirrors the state for the whole frame, so a setState call takes effect on
		// the next update.
		Game.energy=Game.pickedOption;
		frameCounter++;

		// Outside state 1 the shared timer runs. When it expires the game jumps to state 1 and
		// zeroes flags[0], so that state's wait starts over.
		if(Game.energy!=1){
			if(Game.updateTimer(true)){
				Game.pickedOption=Game.energy=1;
				Game.flags[0]=0;
				Game.setSwipe(-5,-5);
				Game.finishTurn();
			}
			Game.updateHold();
		}
		switch(Game.energy){
			case 0:
				if(Game.updateScreen()){setState(2);}
				break;
			case 1:
				// Frame time accumulates. Game.hasCommands runs once 1500 has built up or once any
				// key is held or repeating.
				Game.flags[0]+=(int)Game.frameDelta;
				if(Game.flags[0]<1500 && (Game.keysDown | Game.keysRepeat)==0) break;
				Game.hasCommands();
				break;
			case 2:// enSetUp
				if(Game.updateIntro()){setState(3);}
			break;
			case 3:// enStart
				initLevel();
				setState(4);
				break;
				case 4:// enInGame
				handleResultInput();
				if(!resultPending) break;
			// ballSize bounces between paddleMin and paddleMax in paddleStep increments. A size of
			// 0 stays frozen.
			if(ballSize!=0){
				if(paddleDirection) ballSize+=paddleStep;
				else ballSize-=paddleStep;
				if(ballSize>=paddleMax) paddleDirection=false;
			if(ballSize<=paddleMin) paddleDirection=true;
		 }
		 // targetX ping-pongs between targetMin and targetMax.
		 if(targetDirection) targetX+=targetStep;
			else targetX-=targetStep;
			if(targetX>=targetMax) targetDirection=false;
			if(targetX<=targetMin) targetDirection=true;
			// The sweep wraps within 0..2PI in fixed radians. Each step adds angleStep degrees,
			// converted to radians.
			if(spinClockwise){
				angleSweep-=angleToDegrees(intToFixed(angleStep));
			if(angleSweep<=0) angleSweep=411774;
		 }else{
		 angleSweep+=angleToDegrees(intToFixed(angleStep));
		 if(angleSweep>=411774) angleSweep=0;
	 }
			// Both shapes are rebuilt from the new parameters before being transformed, and only
			// then does the ball move and bounce.
			buildPolygonB(segmentCount,targetX,spinOffset);
			buildPolygonA(pieceCount,ballRadius,spinOffset);
			transformPolygonB(angleSweep, (int)angle);
			transformPolygonA(angleSweep, (int)angle);
			moveBalls();
			bounceBall();
			break;
			case 7:// enWin
			case 8:// enFail
				// After the result flash, state 3 sets up a fresh random level.
				if(Game.updateFlash()){setState(3);}
				break;
			case 9:
				handleResultInput();
				break;
		}

	 }
	if(phase==2){
		Game.drawMessage(Game.graphics,Game.strings[14]);
		Game.drawTimer();
		// States 0, 1 and 2 draw the screen, splash or intro count. Every other state draws the
		// game field.
		if(Game.energy==2 || Game.energy==1 || Game.energy==0 && Game.energy!=7 && Game.energy!=8){
			if(Game.energy==1) Game.drawSplash();
			else if(Game.energy==0) Game.drawScreen(false);
			else Game.drawNumberBox(Game.introTimer);
		}else{
			drawGame();
		}
		if(Game.energy==7) Game.drawResultBox(true);
		else if(Game.energy==8) Game.drawResultBox(false);
		if(Game.energy>0) Game.drawHud();
	}
	if(phase==3){
		levelTargetStep=null;
		levelPaddleMin=null;
		levelPaddleMax=null;
		levelBallSize=null;
		levelPaddleStep=null;
		levelAngleStep=null;
		levelBallSpeed=null;
		levelBallBlink=null;
		levelTargetBlink=null;
		levelPieceSpread=null;
		pieceCells=null;
		polygonB=null;
		BitmapFont.unload();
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
		int R=(q+(1<<(16)))>>1;
			for(int t=0;t<8;t++){
				R=(R+fixedDivide(q,R))>>1;
			}
	return R;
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
	public static final int fixedSin(int AR){
		int s=1;
		if(AR>102943 && AR<=205887) AR=205887-AR;
		else if(AR>205887 && AR<=308830){
				AR=AR-205887;
				s=-1;
		}else if(AR>308830){
			AR=411774-AR;
			s=-1;
		}
		final int AKR=fixedMul(AR,AR);
		return s*fixedMul((fixedMul((fixedMul(498,AKR))-10882,AKR))+65536,AR);
	}
	/**
	 * Folds the angle the same way and evaluates an even polynomial in the folded angle.
	 */
	public static final int fixedCos(int AR){
		int s=1;
		if(AR>102943 && AR<=205887){
				AR=205887-AR;
				s=-1;
		}
		else if(AR>102943 && AR<=308830){
				AR=AR-205887;
				s=-1;
		}else if(AR>308830) AR=(411774-AR);
		final int AKR=fixedMul(AR,AR);
		return s*((((fixedMul((fixedMul(2328,AKR))-32551, AKR))+65536)));
	}
	/**
	 * Turns whole degrees in 16.16 into fixed radians by multiplying by PI/180, so intToFixed(90)
	 * gives about PI/2.
	 */
	public static final int angleToDegrees(int r){ return (fixedDivide(fixedMul(r,205887),intToFixed(180)));}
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
	 public static final boolean hasMenuItem(int id, int amt){
		final long ps=id<<8|amt;
		for(int i=0;i<menuCount;i++){
			// Items match when their value/max ratios are equal or their packed values are
			// identical. So (2,4) matches a stored (1,2).
			if(fixedDiv(id,amt)==
			fixedDiv((int)(menuValuesPacked[i]>>8),(int)(menuValuesPacked[i]&0xff))){
				return true;
			}
			if(menuValuesPacked[i]==ps) return true;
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
		selectedIndex2=0;
		for(int i=0;i<10;i++){
			menuLabels[i]=null;
			menuKinds[i]=0;
			menuValuesPacked[i]=0;
		}
	}
	public static final void drawMenu(boolean drawBackground){
		Game.graphics.setClip(0,0,240,320);
		selectedIndex2=Game.selectedIndex;
		int startX=0;
		if(alignMode==1) startX=menuLeft;
		// Centers the row on the 240-pixel width. Three items 60 wide with gap 10 start at
		// (240-200)/2 = 20.
		if(alignMode==0) startX=(240-(menuCount*itemWidth+((menuCount-1)*itemGap)))>>1;
		if(drawBackground){
			Game.graphics.setColor(borderColor);
			Game.graphics.fillRect(0,menuTop,240,headerHeight-1);
			Game.graphics.fillRect(0,menuTop+headerHeight+itemHeight+1,240,headerHeight-1);
			Game.graphics.setColor(headerColor);
			Game.graphics.fillRect(0,menuTop+headerHeight-1,240,itemHeight+2);
		}
		if(menuArrowStyle==2){
			Game.drawSprite(Game.firstGroupSprites[10],3,startX-7,menuTop+headerHeight+(itemHeight>>1),-1,0,8);
			Game.drawSprite(Game.firstGroupSprites[10],2,startX+menuCount*(itemGap+itemWidth)-itemGap+7,menuTop+headerHeight+(itemHeight>>1),1,0,8);
		}
		for(int i=0;i<menuCount;i++){
			if(drawBackground){
				Game.graphics.setColor(itemBackColor);
				Game.graphics.fillRect(startX,menuTop+headerHeight,itemWidth,itemHeight);
			}
			if((Game.keysDown & 0x40020)!=0){
				Game.pulseOn=true;
				Game.pulseTimer=8;
			}
			Game.pulseActive=(Game.pulseTimer>4);
			// While the pulse runs, the selected item is drawn 1 pixel down and right.
			final int d=((Game.pulseActive && selectedIndex2==i)?1:0);
			Game.pulseTimer--;
			if((Game.keysDown | Game.keysRepeat)!=0) Game.animTick=0;
			drawSlot(startX+d,menuTop+d,itemWidth,(selectedIndex2==i && (Game.animTick % 20)<10),(selectedIndex2!=i),true);

			if(selectedIndex2==i){
				menuFont=selectedFont;
				menuFontColor=selectedFontColor;

				if(drawBackground){
					Game.graphics.setColor(selectedBorderColor);
					Game.graphics.drawRect(startX,menuTop+headerHeight,itemWidth-1,itemHeight-1);
				}
				if(menuArrowStyle==1){
					Game.drawSprite(Game.firstGroupSprites[10],1,startX+(itemWidth>>1)-1,menuTop+headerHeight-8,0,-1,8);
					Game.drawSprite(Game.firstGroupSprites[10],0,startX+(itemWidth>>1)-1,menuTop+itemHeight+headerHeight+8,0,1,8);
				}
			}else{
				menuFont=normalFont;
				menuFontColor=normalFontColor;
				if(drawBackground){
					Game.graphics.setColor(borderColor);
					Game.graphics.drawRect(startX,menuTop+headerHeight,itemWidth-1,itemHeight-1);
				}
			}

			int s1=0;
			int s2=0;
			switch(menuKinds[i]){
				case 1: {
					final String st;
					st=(String)menuLabels[i];
					menuFont.measureText(st);
					// Centers the label using the width and height that measureText leaves in
					// BitmapFont's static fields, clamped at zero.
					s1 =(itemWidth -BitmapFont.charWidth )>>1;
					s2 =(itemHeight-BitmapFont.charHeight)>>1;
					if(s1<0) s1=0;
					if(s2<0) s2=0;
					menuFont.setPalette(menuFontColor);
					menuFont.drawTextFormatted(Game.graphics,st,startX+s1+1,menuTop+headerHeight+s2,20);
					break;
				}
				case 3:
					final String st1 =""+(menuValuesPacked[i]>>8);
					final String st2 =""+(menuValuesPacked[i] & 0xff);
					// A fraction is drawn with the value on top, a bar piece and max below. The
					// wider bar is used when either number has two digits.
					final int tlb=(st2.length()==2 || st1.length()==2)?124:123;
					final int s_w=(st2.length()==2 || st1.length()==2)?30:19;
					menuFont.setPalette(menuFontColor);
					menuFont.measureText(st1);
					final int yw_1=BitmapFont.charWidth;
					final int yh_1=BitmapFont.charHeight;
					menuFont.measureText(st2);
					final int yw_2=BitmapFont.charWidth;
					final int yh_2=BitmapFont.charHeight;
					s1 =(itemWidth -yw_1)>>1;
					s2 =((itemHeight-(yh_1+1+5+1+yh_2))>>1);
					menuFont.drawTextFormatted(Game.graphics,st1,st1.equals("1") ? startX+s1-1 : startX+s1,menuTop+headerHeight+s2+1,20);
					int ww2=0;
					if(st1.length()==2) ww2=0;
					if(st2.length()!=2) ww2=0;
					// When max is 1, only the value is drawn, with no bar or denominator.
					if((menuValuesPacked[i]&0xff)!=1){
						final int s3 =(itemWidth -s_w)>>1;
						menuFont.drawPieces(Game.graphics,tlb,startX+s3+0,menuTop+headerHeight+s2+yh_2+1,0,0,0);
						s1 =(itemWidth -yw_2)>>1;
						menuFont.drawTextFormatted(Game.graphics,st2,st2.equals("1") ? startX+s1-3 : startX+s1,menuTop+headerHeight+s2+yh_1+5+1,20);
					}
					break;
			}
			// Advances one item width plus the gap to the next slot.
			startX+=itemGap+itemWidth;
		}
	}
}
