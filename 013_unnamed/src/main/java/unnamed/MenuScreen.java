/*
 * Draws a map of four location slots and moves a selection between them on key presses, skipping
 * locked slots, or hands painting to the game's title screen. update() records the move through
 * setTarget() and copies the target into selectedX/selectedY only at its end, so every test in one
 * update sees the selection from the start of that frame. A slot is recognised by its X coordinate
 * alone, which works because the four slot X values differ. A first start press shows the title
 * screen and a second starts the level.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Scene{
	public int selectedX, selectedY;
	public int baseX, baseY;
	public int slot2X, slot2Y;
	public int slot0X, slot0Y;
	public int slot1X, slot1Y;
	public int slot3X, slot3Y;
	public int targetX, targetY;
	
	public int fixedTargetX = 0;
	public int fixedTargetY = 0;
	public int fixedSelX = 0;
	public int fixedSelY = 0;

	public boolean showingGame = false;
	
	public static String subtitleText = "";
	public int blinkFrame =0, slideOffset = 0, scrollX = 0;
	
	private static String locationLabel(int i){
    	switch (i){
    		case 0: return "" + Strings.get(113) + "";
    		case 1: return "" + Strings.get(116) + "";
    		case 2: return "" + Strings.get(115) + "";
    		case 3: return "" + Strings.get(114) + "";

    	}
    	return ""; 
    }	
    
    private static String locationSubtitle(int i){
    	switch (i){
    		case 0: return "" + Strings.get(118) + "";
    		case 1: return "" + Strings.get(121) + "";
    		case 2: return "" + Strings.get(120) + "";
    		case 3: return "" + Strings.get(119) + "";

    	}
    	return ""; 
    }
    
    public MenuScreen(){    	
    	super(2, true);
    	
    	// setup constants depending on screen size
    	baseX = 148;
    	baseY = 130;
    	
    	slot0X = baseX + 12;
    	slot0Y = baseY + 17;
    	
    	slot1X = baseX + 120;
    	slot1Y = baseY + 41;
    	
    	slot2X = baseX + 61;
    	slot2Y = baseY + 74;
    	
    	slot3X = baseX + 69;
    	slot3Y = baseY;    	
    	    	    	    	    	   	    	
		// These assignments replace every slot value set above, so the positions in use are
		// offsets from (164, 130): slot0 (167, 156), slot1 (289, 153), slot2 (196, 206), slot3
		// (234, 130).
		baseX = 164;
    	baseY = 130;
    	
    	slot3X = baseX + 70;
        slot3Y = baseY;
        
        slot0X  = baseX + 3;
        slot0Y  = baseY + 26;
        
        slot1X = baseX + 125;
        slot1Y = baseY + 23;
        
        slot2X  = baseX + 32;
        slot2Y  = baseY + 76;
		
		// An iLocation outside 0..3 leaves selectedX at 0, which matches no slot.
		if (GameApp.iLocation == 2){ selectedX = slot2X; selectedY = slot2Y; }
    	else if (GameApp.iLocation == 0) {	selectedX = slot0X; selectedY = slot0Y; }
    	else if (GameApp.iLocation == 1){ selectedX = slot1X; selectedY = slot1Y; }    	
    	else if (GameApp.iLocation == 3){ selectedX = slot3X; selectedY = slot3Y; }    	
    	
    	targetX = selectedX;
    	targetY=selectedY;    	
    	
    	
    	if (GameApp.bUnlockAllLevels)
			GameApp.unlockAllLevels();
    }
    
    public final void onShow(){
    	super.onShow();
    	// Re-derives the selection from iLocation on every show and resets the target through
    	// setTarget().
    	if (GameApp.iLocation == 2){ selectedX = slot2X; selectedY = slot2Y; }
    	else if (GameApp.iLocation == 0) {	selectedX = slot0X; selectedY = slot0Y; }
    	else if (GameApp.iLocation == 1){ selectedX = slot1X; selectedY = slot1Y; }    	
    	else if (GameApp.iLocation == 3){ selectedX = slot3X; selectedY = slot3Y; }    	
    	
    	setTarget(selectedX, selectedY);
    	
    	if (GameApp.bUnlockAllLevels)
    		GameApp.unlockAllLevels();
    	
    	showingGame = false;
    }
    
    public final void onHide(){
    	super.onHide();    	
    }   	
    
    public final void onPause(){
    	super.onPause();
	}
    
    private void drawMenu(Graphics g){
    	CharSelectScreen.paintBackground(g);
    	
        // scrolling location name
        g.setColor(0xFFFFFF);
        
        // Draws 15 copies of the label spaced w = text width + 8 apart, the first 5w left of
        // scrollX; e.g. w = 60 spreads copies from scrollX-300 to scrollX+540.
        for (int i=0;i<15;i++) {
        	
        	MathUtil.drawString(g, MathUtil.titleFont, locationLabel(GameApp.iLocation), scrollX+(MathUtil.titleFont.stringWidth(locationLabel(GameApp.iLocation))+8)*i - (MathUtil.titleFont.stringWidth(locationLabel(GameApp.iLocation))+8)*5, GameScreen2.toScreenY(12));
        	  
        } 
		MathUtil.mapSprite.draw(g, 0, baseX, baseY+slideOffset);
		
		if (GameScreen.gameMode==MathUtil.mapMode) {
			
			// Unselected slots draw every frame; the selected one draws only while blinkFrame is
			// 0..4, and blinkFrame cycles 0..8, so it shows 5 frames out of 9.
			if (selectedX != slot2X || ( blinkFrame >= 0 && blinkFrame <5))MathUtil.slot2Sprite.draw(g, 0,slot2X, slot2Y);
        	if (GameApp.locked[2] == 1) drawLockedTag(g,slot2X, slot2Y);
        	
			if (selectedX != slot0X  || ( blinkFrame >= 0 && blinkFrame <5))MathUtil.slot0Sprite.draw(g, 0, slot0X, slot0Y);
			if (GameApp.locked[0] == 1) drawLockedTag(g,slot0X, slot0Y);
			
			if (selectedX != slot3X  || ( blinkFrame >= 0 && blinkFrame <5))MathUtil.slot3Sprite.draw(g, 0, slot3X, slot3Y);
			if (GameApp.locked[3] == 1) drawLockedTag(g,slot3X, slot3Y);

			if (selectedX != slot1X  || ( blinkFrame >= 0 && blinkFrame <5))MathUtil.slot1Sprite.draw(g, 0, slot1X, slot1Y);
			if (GameApp.locked[1] == 1) drawLockedTag(g,slot1X, slot1Y);
			
			MathUtil.cursorSprite.draw(g, 0, selectedX-12, selectedY+8);
			
		} else {
			// Outside map mode only the selected slot is drawn, blinking the same way, with no
			// lock tags or cursor.
			if (selectedX == slot2X && ( blinkFrame >= 0 && blinkFrame <5)) MathUtil.slot2Sprite.draw(g, 0, slot2X, slot2Y);
			if (selectedX == slot0X && ( blinkFrame >= 0 && blinkFrame <5)) MathUtil.slot0Sprite.draw(g, 0, slot0X, slot0Y);
			if (selectedX == slot3X && ( blinkFrame >= 0 && blinkFrame <5)) MathUtil.slot3Sprite.draw(g, 0, slot3X, slot3Y);
			if (selectedX == slot1X && ( blinkFrame >= 0 && blinkFrame <5)) MathUtil.slot1Sprite.draw(g, 0, slot1X, slot1Y);
		}

		MathUtil.drawSoftKeys(g, 1, 1, 0, 0xFFFFFF);
		// The hint shows while fewer than 3 levels are locked; if wider than the screen less two
		// border widths it is wrapped and drawn from 28 pixels above the bottom instead of 14.
		if (GameApp.getLevelsLocked()<3 && GameScreen.gameMode == MathUtil.mapMode){
			// wrap the hint when it is wider than the screen
			if (MathUtil.textFont.stringWidth(""+Strings.get(271)+"") > GameScreen2.screenWidth-MathUtil.border.getWidth(0)*2) {
				String temp =  MathUtil.wrapText(""+Strings.get(271)+"", GameScreen2.screenWidth-MathUtil.border.getWidth(0) );
				MathUtil.drawLinesCentered(g, MathUtil.textFont, temp, GameScreen2.screenHeight-28);
			}
			else MathUtil.drawCentered(g, MathUtil.textFont, ""+Strings.get(271)+"", GameScreen2.screenHeight-14);
		}

        MathUtil.drawLines(g, MathUtil.textFont, currentSubtitle(), GameScreen2.toScreenX(8), GameScreen2.toScreenY(48));
    	return;
    }
	
	public final void paint(Graphics g){
		if (showingGame) GameApp.gameScreen.drawTitleScreen(g);
		else drawMenu (g);
		
	}
	
	
	public static String currentLabel(){
    	return locationLabel(GameApp.iLocation);
    }
    
    private static String currentSubtitle(){
    	subtitleText = MathUtil.wrapText(locationSubtitle(GameApp.iLocation),GameScreen2.screenWidth-8);
    	return subtitleText;
    }
    
    private static void drawLockedTag(Graphics g, int x, int y){
    	g.setColor(0xBB0000);
    	// The box starts 6 pixels left of x and is 4 pixels wider than the text drawn from x-4,
    	// leaving a 2 pixel margin on each side.
    	g.fillRect(x-6, y, 4+MathUtil.textFont.stringWidth(""+Strings.get(117)+""), MathUtil.textFont.getHeight());
    	MathUtil.drawString(g, MathUtil.textFont, ""+Strings.get(117)+"", x-4, y);
    }
	
	public final void update(){				 
		// scrollX grows by toScreenX(2) per update until it reaches toScreenX(5w), w being label
		// width plus 8, then jumps to the negative of that value.
		if (scrollX <  GameScreen2.toScreenX((MathUtil.titleFont.stringWidth(locationLabel(GameApp.iLocation))+8)*5)) scrollX += GameScreen2.toScreenX(2);
    	else scrollX = 0-GameScreen2.toScreenX((MathUtil.titleFont.stringWidth(locationLabel(GameApp.iLocation))+8)*5);
    	
    	if (blinkFrame < 8) blinkFrame++;
    	else blinkFrame = 0;
		
    	// Shrinks by a sixteenth of the screen height per update, e.g. 20 pixels at height 320;
    	// once it goes below zero the next update sets it to 0.
    	if (slideOffset >0)slideOffset -= GameScreen2.screenHeight>>4;
    	else if (slideOffset <0) slideOffset = 0; 
		
    	// Each direction key follows fixed links between slots and ignores a link into a locked
    	// slot. While the title screen shows, a direction key returns at once, so the start key
    	// and the selection copy are skipped that frame.
    	if (isKeyPressed(2) && GameScreen.gameMode == MathUtil.mapMode) {
    		if (showingGame) return;    			
    		
    		if (selectedX == slot2X) { if (GameApp.locked[0]==0) setTarget(slot0X, slot0Y);   			 }
    		if (selectedX == slot1X) { 
    			// The fallback below needs slot3 locked, so at most one of these two setTarget
    			// calls runs.
    			if (GameApp.locked[3] == 0) setTarget(slot3X, slot3Y);
    			if (GameApp.locked[3] == 1 && GameApp.locked[0] == 0) setTarget(slot0X, slot0Y); 
    		}
    		else if (selectedX == slot3X) {  if (GameApp.locked[0]==0) setTarget(slot0X, slot0Y); }
    	}  
    	else if (isKeyPressed(4) && GameScreen.gameMode == MathUtil.mapMode) {
    		if (showingGame) return;
    		
    		if (selectedX == slot2X) { if (GameApp.locked[1]==0)setTarget(slot1X, slot1Y); }
    		else if (selectedX == slot0X) {
    			if (GameApp.locked[3] == 0)setTarget(slot3X, slot3Y);
    			if (GameApp.locked[3] == 1 && GameApp.locked[1] == 0) setTarget(slot1X, slot1Y);
    		}
    		else if (selectedX == slot3X) {  if (GameApp.locked[1]==0)setTarget(slot1X, slot1Y); }
    	} 
    	else if (isKeyPressed(1) && GameScreen.gameMode == MathUtil.mapMode) {
    		if (showingGame) return;
    		
    		if (selectedX == slot2X) { if (GameApp.locked[3]==0)setTarget(slot3X, slot3Y);   } 
    		if (selectedX == slot1X)  { if (GameApp.locked[3]==0)setTarget(slot3X, slot3Y);   } 
    		else if (selectedX == slot0X) {  if (GameApp.locked[3]==0)setTarget(slot3X, slot3Y); }
    		 
    	} 
    	else if (isKeyPressed(8) && GameScreen.gameMode == MathUtil.mapMode) {
    		
    		if (showingGame) return;
    		
    		if (selectedX == slot3X) { if (GameApp.locked[2]==0)setTarget(slot2X, slot2Y);   } 
    		if (selectedX == slot1X) {  if (GameApp.locked[2]==0)setTarget(slot2X, slot2Y);  }
    		else if (selectedX == slot0X) { if (GameApp.locked[2]==0)setTarget(slot2X, slot2Y); }
    	}
    	// only unlocked locations become the current location
    	if (selectedX == slot2X && GameApp.locked[2] == 0  ) GameApp.iLocation = 2;    	
    	// These use the selection from the start of this update, so a new target becomes iLocation
    	// on the next update, and only if that slot is unlocked.
    	if (selectedX == slot0X && GameApp.locked[0] == 0  ) GameApp.iLocation = 0;
    	if (selectedX == slot1X && GameApp.locked[1] == 0 ) GameApp.iLocation = 1;
    	if (selectedX == slot3X && GameApp.locked[3] == 0 ) GameApp.iLocation = 3;
    	
        // start
        if (isKeyPressed(16) || isKeyPressed(32768)) { 
        	// A second start press resets the intro timer and slide, stops sounds, marks the app
        	// loading, sets state 2 and starts the level.
        	if (showingGame){
        		GameApp.gameScreen.introTimer = 0;
        		slideOffset = 0;
        		
        		GameScreen.stopSounds();
        		GameApp.setAppLoading();        		
        		GameApp.setApplicationState(2);
        		GameApp.bGameInProgress = true;
        		GameApp.gameScreen.startLevel(); 
        		
        		showingGame = false;
        	}
        	else { showingGame = true;  }
        }
    	// select character
        else if (isKeyPressed(65536)) {
        	// On the map, opens the customizer when the blingUnlocked entry for playerIndices[0]
        	// is above zero, else character select.
        	if (showingGame) showingGame = false;
        	else { 
				if (GameApp.blingUnlocked[GameApp.playerIndices[0]]>0) {					
					GameApp.customizerScreen.refresh();
					GameApp.openMenuScreen(GameApp.customizerScreen);
				} else GameApp.openMenuScreen(GameApp.characterSelectScreen);
        	   }
        }
        // update location
        selectedX = targetX;
        // Targets are only ever slot positions, so selectedX keeps matching exactly one slot.
        selectedY=targetY;
        
	}
		
	private void setTarget(int x, int y){
		targetX = x; 
		targetY=y;
		
		// Converts to 16.16 fixed point, shifting the magnitude and restoring the sign for
		// negatives; e.g. 167 becomes 10944512.
		fixedTargetX = targetX < 0 ? -(-targetX << 16) : targetX << 16;
		fixedTargetY = targetY < 0 ? -(-targetY << 16) : targetY << 16;
		
		fixedSelX = selectedX < 0 ? -(-selectedX << 16) : selectedX << 16;
		fixedSelY = selectedY < 0 ? -(-selectedY << 16) : selectedY << 16;
		
		int dx = Math.abs(fixedTargetX-fixedSelX);
		int dy = Math.abs(fixedTargetY-fixedSelY);		
	}
}
