/*
 * Builds and runs the match-setup menu in five layouts, picked by step in onShow: the player team
 * against one opponent with overs, two teams at a fixed 20, the player against two opponents with
 * overs, the player team alone with overs, and a challenge picker. Each build method adds TextItem
 * children at fixed child indices and sets phase. paint and contains both switch on phase, so the
 * drawing and the key handler always match the layout just built. Key handlers change an index in
 * place, rewrite the matching child's text, and on confirm pass fixtures or a challenge to
 * GameState.matchState before calling MainScreen.instance.initGame.
 */
package unnamed;

import com.dorbeno.j2me.game.GameState;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MatchSetupScreen extends AlignBox {
	/**
	 * Set by the caller before onShow and read there: 0 player setup, 1 challenges, 2 two-team, 3
	 * three-team, 4 one-team, 5 start the game with no layout. canShowPrompt also reads it.
	 */
	public int step;
	/**
	 * Written only by the build methods and read by paint and contains: 0 player setup, 1
	 * two-team, 2 three-team, 3 one-team, 4 challenges. Its numbering differs from step.
	 */
	public int phase;
	
	/**
	 * Static, so every construction replaces the shared loader. Frames of flagSprite are indexed
	 * by team index.
	 */
	public static SpriteLoader flagAnimation;
	public static FrameSet flagSprite;
	private ScrollScreen challengeMenu;
	/**
	 * Highlighted row. Each build resets it to 0, and each handler wraps it within its own row
	 * count.
	 */
	private int cursorRow = 0;
	
	/**
	 * Overs choices picked by overIndex. The chosen value is copied into matchState.ballsPerOver.
	 */
	private int[] overValues = new int[7];
	/**
	 * onShow does not reset this, so the last overs choice carries over to the next showing.
	 */
	private int overIndex;
	/**
	 * Team indices are kept in 0..9 by clamping and index oppositionNames, rankTable and flag
	 * frames.
	 */
	private int team1Index;
	private int team2Index;
	private int team3Index;
	/**
	 * Kept in 0..5 by handleInputChallenge and read by canShowPrompt, refreshChallenge and
	 * paintOverlay.
	 */
	public static int challengeIndex = 0;
	
	//units(pixels)
	public int topY;
	/**
	 * Space from a value row down to the next heading.
	 */
	public int rowGap;
	public int margin;
	
	public MatchSetupScreen() {
		super(2, true);
		
		overValues[0] = 5; overValues[1] = 10; overValues[2] = 15; overValues[3] = 20; overValues[4] = 30;
		overValues[5] = 40; overValues[6] = 50; overIndex = 0;
		// Defaults only; onShow overwrites them with 1, 9 and 2 before any layout is built.
		team1Index = 1; team2Index = 0; team3Index = 2;
		
		flagAnimation = new SpriteLoader("/flags.is.anim",false,false, false);
		
		flagSprite = flagAnimation.getGroup("flag");
		
		margin = BaseCanvas.scaleY(29);
		topY = MainScreen.barHeights[0] / 2;
		// Example: line height 12 and margin 29 give rowGap = 36 + 29 = 65.
		rowGap = (GameEngine.mainFont.getLineHeight() * 3) + margin;
	}
	
	/**
	 * Exceptions are printed and swallowed so onShow continues even if stopping fails.
	 */
	public final void stopAnimation(){
		try {
			flagAnimation.stopAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void startAnimation(){
		try {
			flagAnimation.startAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For index 3 with rank 7 this yields oppositionNames[3] followed by " (RANK:  7)", with two
	 * spaces after the colon.
	 */
	private String teamName(int i) {
		return CricketMatch.oppositionNames[i] + " (" + "RANK: " + " " + CricketMatch.rankTable[i] + ")";
	}
	
	/**
	 * Tests step, not phase. The prompt is hidden only on the challenge screen while the selected
	 * challenge is locked, matching handleInputChallenge, which ignores confirm in that case.
	 */
	public final boolean canShowPrompt() {
		if(step == 1 && GameState.matchState.isAboveThreshold(challengeIndex)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Child order is 0 heading, 1 label, 2 player team, 3 label, 4 opponent, 5 label, 6 overs.
	 * handleInputSingle and paintSetup address rows by these indices, so adding a child shifts
	 * them all.
	 */
	public final void buildPlayerSetup() {
		this.removeAll();
		
		int y = topY;
		this.addChild(new TextItem(GameEngine.loadingFont, "MATCH SETUP"), y);
		TextItem title3 = new TextItem(GameEngine.mainFont, "PLAYER TEAM");	
		// The heading takes two loading-font lines, a label one main-font line above its value,
		// and each value rowGap above the next label.
		y += (GameEngine.loadingFont.getLineHeight() * 2);
		this.addChild(title3, y);
		TextItem team = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(team, y);		
		title3 = new TextItem(GameEngine.mainFont, "OPPOSING TEAM");
		y += rowGap;
		this.addChild(title3,y);
		TextItem opposingTeam = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(opposingTeam,y);
		
		team.setText(teamName(team1Index));
		opposingTeam.setText(teamName(team2Index));
		
		title3 = new TextItem(GameEngine.mainFont,"OVERS");
		y += rowGap;
		this.addChild(title3,y);
		TextItem overs = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(overs,y);
		
		// Overs are written to match state right away, so confirming without touching the overs
		// row still uses the shown value.
		GameState.matchState.ballsPerOver = overValues[overIndex];
	
		overs.setText(""+GameState.matchState.ballsPerOver);
		
		cursorRow = 0;
		phase = 0;
		this.onTick();
	}
	
	/**
	 * Children 2 and 4 hold the two teams. With no overs row, ballsPerOver is fixed at 20 below.
	 */
	public final void buildTwoTeamSetup() {
		this.removeAll();
	
		int y = topY;
		this.addChild(new TextItem(GameEngine.loadingFont, "MATCH SETUP"), y);
		TextItem title3 = new TextItem(GameEngine.mainFont, "PLAYER TEAM");	
		y += (GameEngine.loadingFont.getLineHeight() * 2);
		this.addChild(title3, y);
		TextItem team = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(team, y);		
		title3 = new TextItem(GameEngine.mainFont, "OPPOSING TEAM");
		
		y += rowGap;
		this.addChild(title3,y);
		TextItem opposingTeam = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(opposingTeam,y);
		team.setText(teamName(team1Index));
		opposingTeam.setText(teamName(team2Index));
		GameState.matchState.ballsPerOver = 20;
		
		cursorRow = 0;
		phase = 1;
		this.onTick();
	}
	
	/**
	 * Children 2, 4, 6 and 8 are the player team, two opponents and overs, the indices
	 * handleInputQuad and paintPlayerSetup use.
	 */
	public final void buildThreeTeamSetup() {
		this.removeAll();
		
		int y = topY;
		final int row = rowGap - GameEngine.mainFont.getLineHeight();
		// teamRow works out to line height + margin, tighter than rowGap so four value rows fit.
		// Example: line height 12, margin 29 gives rowGap 65, row 53, teamRow 41.
		final int teamRow = row - GameEngine.mainFont.getLineHeight();
		
		this.addChild(new TextItem(GameEngine.loadingFont, "MATCH SETUP"), y);
		TextItem header = new TextItem(GameEngine.mainFont, "PLAYER TEAM");	
		y += (GameEngine.loadingFont.getLineHeight() * 2);
		this.addChild(header, y);
		TextItem team = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(team, y);		
		
		header = new TextItem(GameEngine.mainFont, "OPPOSING TEAM 1");
		y += teamRow;
		this.addChild(header,y);
		TextItem opposingTeam1 = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(opposingTeam1, y);	
		
		header = new TextItem(GameEngine.mainFont, "OPPOSING TEAM 2");
		y += teamRow;
		this.addChild(header,y);
		TextItem opposingTeam2 = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(opposingTeam2, y);	
		
		team.setText(teamName(team1Index));
		opposingTeam1.setText(teamName(team2Index));
		opposingTeam2.setText(teamName(team3Index));
		
		header = new TextItem(GameEngine.mainFont, "OVERS");
		y += teamRow;
		this.addChild(header,y);
		TextItem overs = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(overs, y);
		
		GameState.matchState.ballsPerOver = overValues[overIndex];
		
		overs.setText(""+GameState.matchState.ballsPerOver);
		
		cursorRow = 0;
		phase = 2;
		this.onTick();
	}
	
	/**
	 * Child 2 is the team and child 4 the overs value. The variable team is reused for the overs
	 * item, as handleInputPair expects.
	 */
	public final void buildOneTeamSetup() {
		this.removeAll();
		
		int y = topY; 

		this.addChild(new TextItem(GameEngine.loadingFont, "MATCH SETUP"), y);
		TextItem title3 = new TextItem(GameEngine.mainFont, "PLAYER TEAM");	
		y += (GameEngine.loadingFont.getLineHeight() * 2);
		this.addChild(title3, y);
		TextItem team = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(team, y);		
		team.setText(teamName(team1Index));
	
		title3 = new TextItem(GameEngine.mainFont,"OVERS");
		y += rowGap;
		this.addChild(title3,y);
		team = new TextItem(GameEngine.mainFont, "UNINITIALISED");
		y += GameEngine.mainFont.getLineHeight();
		this.addChild(team,y);
		
		GameState.matchState.ballsPerOver = overValues[overIndex];
		team.setText(""+GameState.matchState.ballsPerOver);
		
		cursorRow = 0;
		phase = 3;
		this.onTick();
	}
	
	/**
	 * Child 0 is the heading, child 1 the challenge title, and child 2 the scrolling brief that
	 * refreshChallenge reads by index.
	 */
	public final void buildChallengeSetup() {
		this.removeAll();

		int y = topY;

		this.addChild(new TextItem(GameEngine.loadingFont, "CHALLENGES"), y);
	
		// Centres the title in the band from itemHeight to a quarter of the height. Example:
		// height 320, itemHeight 20 gives 20 + (80 - 20) / 2 = 50.
		this.addChild(new TextItem(GameEngine.mainFont, "UNINIT"), GameEngine.itemHeight + (this.bounds.height/4 - GameEngine.itemHeight) / 2);
		
		challengeMenu = new ScrollScreen();
		challengeMenu.flow.flags = 3;
		challengeMenu.bounds.y = (short)(this.bounds.height/4);
		// The menu fills from the quarter line down to itemHeight above the bottom. With the same
		// numbers, y = 80, height = 220 and the midpoint passed to addChild is 190.
		challengeMenu.bounds.height = (short)(this.bounds.height - GameEngine.itemHeight - this.bounds.height/4);
		this.addChild(challengeMenu, challengeMenu.bounds.y+(challengeMenu.bounds.height/2));
	
		phase = 4;
		// Must run after the children are added, since it casts childAt(1) and childAt(2).
		this.refreshChallenge();
	}
	
	/**
	 * Stops the flag animation while this screen is up; onHide starts it again. Case 5 builds
	 * nothing, so phase keeps its earlier value.
	 */
	public final void onShow() {
		stopAnimation();
		
		// team2Index starts at 9 here, not the constructor's 0. overIndex is left as it was.
		team1Index = 1; team2Index = 9; team3Index = 2; challengeIndex = 0;

		switch(step) {
		case 0:
			buildPlayerSetup();
			break;
			
		case 1:
			buildChallengeSetup();
			break;
			
		case 2:
			buildTwoTeamSetup();
			break;
        
		case 3:
			buildThreeTeamSetup();
			break;
       
		case 4:
			buildOneTeamSetup();
			break;
			
        case 5:
            MainScreen.instance.initGame();
            break;
		}
		super.onShow();
		
    }
	
    public final void onHide() {
		startAnimation();
	}
	
	public final void onTick() {
		super.onTick();	
	}
	
	/**
	 * Used for phase 0, whose rows are children 2, 4 and 6. Bit 256 asks for a left arrow and
	 * 0x200 a right one, each only while the index can still move that way. Example: team1Index 9
	 * sets only 256.
	 */
	public final void paintSetup(Graphics g) {
        int arrowFlags = 0;

        // Draw the selection arrows for the row under the cursor
        Widget target = null;
        if (cursorRow == 0) {
            target = (Widget)this.childAt(2);
            if (team1Index > 0) { arrowFlags |= 256; }
            if (team1Index < 9) { arrowFlags |= 0x200; }
        } else if (cursorRow == 1) {
            target = (Widget)this.childAt(4);
            if (team2Index > 0) { arrowFlags |= 256; }
            if (team2Index < 9) { arrowFlags |= 0x200; }
        } else if (cursorRow == 2) {
            target = (Widget)this.childAt(6);
            if (overIndex > 0) { arrowFlags |= 256; }
            if (overIndex < overValues.length - 1) { arrowFlags |= 0x200; }
        }
        MainScreen.paintArrowsAt(g, target, arrowFlags);
        
        if (flagSprite != null) {
        	// Each flag is centred horizontally as (screenWidth - frame width) >> 1 and drawn 5
        	// pixels below its team's text.
        	flagSprite.drawFrame(g,team1Index,(BaseCanvas.screenWidth - flagSprite.getWidth2(team1Index)) >> 1, ((Widget)this.childAt(2)).bounds.y + ((Widget)this.childAt(2)).bounds.height + 5);
        }
        
        if (flagSprite != null) {
        	flagSprite.drawFrame(g,team2Index,(BaseCanvas.screenWidth - flagSprite.getWidth2(team2Index)) >> 1, ((Widget)this.childAt(4)).bounds.y + ((Widget)this.childAt(4)).bounds.height + 5);
        }
        
        // Widgets are painted after the arrows and flags, so they draw over them.
        super.paint(g);
        
    }
	
	public final void paintTeamSetup(Graphics g) {
		Widget target = null;
		if(cursorRow == 0) target = (Widget)this.childAt(2);
		else if(cursorRow == 1) target = (Widget)this.childAt(4);
		// 768 is 256 | 0x200, so both arrows show whatever the index.
		MainScreen.paintArrowsAt(g, target, 768);
		
		if(flagSprite != null) {
			flagSprite.drawFrame(g,team1Index,(BaseCanvas.screenWidth - flagSprite.getWidth2(team1Index)) >> 1, ((Widget)this.childAt(2)).bounds.y + ((Widget)this.childAt(2)).bounds.height + 5);
		}
		
		if(flagSprite != null) {
		flagSprite.drawFrame(g,team2Index,(BaseCanvas.screenWidth - flagSprite.getWidth2(team2Index)) >> 1, ((Widget)this.childAt(4)).bounds.y + ((Widget)this.childAt(4)).bounds.height + 5);	
		}
		
		
		super.paint(g);
	}
	
	/**
	 * Three-team layout: arrows on children 2, 4, 6 or 8, and no flags.
	 */
	public final void paintPlayerSetup(Graphics g) {
		Widget target = null;
		if(cursorRow == 0) target = (Widget)this.childAt(2);
		else if(cursorRow == 1) target = (Widget)this.childAt(4);
		else if(cursorRow == 2) target = (Widget)this.childAt(6);
		else if(cursorRow == 3) target = (Widget)this.childAt(8);
		MainScreen.paintArrowsAt(g, target, 768);
		
		
		super.paint(g);
	}
	
	/**
	 * One-team layout with the player's flag only. Row 1 is overs at child 4.
	 */
	public final void paintTwoTeam(Graphics g) {
		Widget target = null;
		if(cursorRow == 0) target = (Widget)this.childAt(2);
		else if(cursorRow == 1) target = (Widget)this.childAt(4);
		MainScreen.paintArrowsAt(g, target, 768);
		if(flagSprite != null) {
		flagSprite.drawFrame(g,team1Index,(BaseCanvas.screenWidth - flagSprite.getWidth2(team1Index)) >> 1, ((Widget)this.childAt(2)).bounds.y + ((Widget)this.childAt(2)).bounds.height + 5);
		}
		super.paint(g);
	}
	
	public final void paintOverlay(Graphics g) {
		// Unlike the other layouts, widgets paint first and the arrows go on top of the title
		// child. Their limits 0 and 5 match the clamp in handleInputChallenge.
		super.paint(g);
		int arrowFlags = 0;
		if(challengeIndex > 0) arrowFlags |= 256;
		if(challengeIndex < 5) arrowFlags |= 0x200;
		MainScreen.paintArrowsAt(g, (Widget)this.childAt(1), arrowFlags);
	}
	
	public final void paint(Graphics g) {
		switch(phase) {
		case 0:
			paintSetup(g);
			break;
			
		case 1:
			paintTeamSetup(g);
			break;
			
		case 2:
			paintPlayerSetup(g);
			break;
		
		case 3:
			paintTwoTeam(g);
			break;
      
		case 4:
			// The brief is scrolled before it is painted.
			MainScreen.scrollText(challengeMenu);
			paintOverlay(g);
			break;
       
		}
		// Drawn after whichever layout ran, at MainScreen.footerY.
		if(canShowPrompt()) GameState.drawCenteredText(g, GameEngine.mainFont, "PRESS 5 OR FIRE", MainScreen.footerY);
	}
	
	/**
	 * Input for phase 3: row 0 is the player team (child 2), row 1 the overs (child 4).
	 */
	public final boolean handleInputPair() {
		// A key counts only when its bit is set in keyFlags and clear in frameKeyFlags. Up from
		// row 0 gives -1, which the loop wraps to 1.
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 1) != 0) { //up
			cursorRow--;
			while(cursorRow < 0) cursorRow += 2;
			while(cursorRow > 1) cursorRow -= 2;
		}
	
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 8) != 0) { //down
			cursorRow++;
			while(cursorRow < 0) cursorRow += 2;
			while(cursorRow > 1) cursorRow -= 2;
		}
	
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 2) != 0) { //left
			//change team and set text
			if(cursorRow == 0) {
				team1Index--;
				
				// Clamping keeps the index at 0 when left is pressed at the first team, rather
				// than wrapping.
				team1Index = FixedMath.clamp(team1Index, 0, 9);
				
				((TextItem)childAt(2)).setText(teamName(team1Index));
			
				this.onTick();
			}
			else if(cursorRow == 1) {
				overIndex--;
				overIndex = FixedMath.clamp(overIndex, 0, overValues.length-1);
				
        		GameState.matchState.ballsPerOver = overValues[overIndex];
				((TextItem)childAt(4)).setText(GameState.matchState.ballsPerOver+"");
				this.onTick();
			}
		}
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 4) != 0) { //right
			//change team and set text
			if(cursorRow == 0) {
				team1Index++;
				team1Index = FixedMath.clamp(team1Index, 0, 9);
				((TextItem)childAt(2)).setText(teamName(team1Index));
				this.onTick();
			}
			else if(cursorRow == 1) {
				overIndex++;
				overIndex = FixedMath.clamp(overIndex, 0, overValues.length-1);
				
        		GameState.matchState.ballsPerOver = overValues[overIndex];
				((TextItem)childAt(4)).setText(GameState.matchState.ballsPerOver+"");
				
				this.onTick();
			}
		}
		
		// Either bit in 0x210 confirms. Builds seven fixtures: four in a first round, two drawn
		// from earlier home teams, and a last one.
		if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 0x210) != 0) { //set all stuff & proceed to start the match
			int fieldList[][] = new int[7][2];
			int neutrals[] = new int [7];
			
			Vector teamPool = new Vector();
        	
            // The pool holds the nine teams other than the player's.
            for(int z=0;z<10;z++) {
            	if(z != team1Index) teamPool.addElement(new Integer(z));
            }
		
			// Fixture 0 is the player against a random pool team. Fixtures 1 to 3 draw both sides
			// from the pool, and each drawn team is removed, so all eight teams are distinct and
			// two stay unused.
			for(int z=0;z<4;z++) {
				
				if(z==0) fieldList[z][0] = team1Index;
				else {
					int index = CricketMatch.randomRange(0, teamPool.size()-1);
					fieldList[z][0] = ((Integer)teamPool.elementAt(index)).intValue();
					teamPool.removeElementAt(index);
				}
				
				int index2 = CricketMatch.randomRange(0, teamPool.size()-1);
				fieldList[z][1] = ((Integer)teamPool.elementAt(index2)).intValue();
				teamPool.removeElementAt(index2);
				neutrals[z] = 1;
			}
			teamPool.removeAllElements();
			// Refills the pool with the home sides of fixtures 1 to 3 only.
			for(int m=1;m<4;m++) {
				teamPool.addElement(new Integer(fieldList[m][0]));
			}
			
			// Fixture 4 is the player against one of those three. Fixture 5 pairs the remaining
			// two, which empties the pool.
			for(int j=0;j<2;j++) {
				if(j==0) fieldList[4+j][0] = team1Index;
				else {
					int index3 = CricketMatch.randomRange(0, teamPool.size()-1);
					fieldList[4+j][0] = ((Integer)teamPool.elementAt(index3)).intValue();
					teamPool.removeElementAt(index3);
				}
				int index4 = CricketMatch.randomRange(0, teamPool.size()-1);
				fieldList[4+j][1] = ((Integer)teamPool.elementAt(index4)).intValue();
				teamPool.removeElementAt(index4);
				neutrals[4+j] = 1;
			}
			
			// Fixture 6 is the player against fixture 5's home side. neutrals[6] is never set, so
			// it stays at Java's default of 0, while the others are 1.
			int ch = fieldList[5][0];
			fieldList[6][0] = team1Index;
			fieldList[6][1] = ch;
			
			GameState.matchState.setFixtures(fieldList, neutrals);
			MainScreen.instance.initGame();
		}
	
		return true;
	}

	/**
	 * Input for phase 0: rows 0 to 2 are player team, opponent and overs at children 2, 4 and 6.
	 * Up from 0 gives -1, which wraps to 2.
	 */
	public final boolean handleInputSingle() {
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 1) != 0) { //up
			cursorRow--;
			while(cursorRow < 0) cursorRow += 3;
			while(cursorRow > 2) cursorRow -= 3;
		}
	
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 8) != 0) { //down
			cursorRow++;
			while(cursorRow < 0) cursorRow += 3;
			while(cursorRow > 2) cursorRow -= 3;
		}
	
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 2) != 0) { //left
			//change team and set text
			if(cursorRow == 0) {
				team1Index--;
				
				team1Index = FixedMath.clamp(team1Index, 0, 9);
				
				
				((TextItem)childAt(2)).setText(teamName(team1Index));
				
				this.onTick();
            }else if(cursorRow == 1) {
				team2Index--;
				team2Index = FixedMath.clamp(team2Index, 0, 9);
				
				((TextItem)childAt(4)).setText(teamName(team2Index));
				
				this.onTick();
				
			}else if(cursorRow == 2) {
				overIndex--;
				overIndex = FixedMath.clamp(overIndex, 0, overValues.length-1);
				
        		GameState.matchState.ballsPerOver = overValues[overIndex];
				((TextItem)childAt(6)).setText(GameState.matchState.ballsPerOver+"");
				
				this.onTick();
			}
		}
			
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 4) != 0) { //right
				//change team and set text
			if(cursorRow == 0) {
				team1Index++;
				team1Index = FixedMath.clamp(team1Index, 0, 9);
				((TextItem)childAt(2)).setText(teamName(team1Index));
				this.onTick();
			}else if(cursorRow == 1) {
				team2Index++;
				team2Index = FixedMath.clamp(team2Index, 0, 9);
				((TextItem)childAt(4)).setText(teamName(team2Index));
				this.onTick();
			}else if(cursorRow == 2) {
				overIndex++;
				overIndex = FixedMath.clamp(overIndex, 0, overValues.length-1);
				
		        GameState.matchState.ballsPerOver = overValues[overIndex];
				((TextItem)childAt(6)).setText(GameState.matchState.ballsPerOver+"");
					
				this.onTick();
			}
		}
		

		// A single fixture of the player against the opponent.
		if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 0x210) != 0) { //set all stuff & proceed to start the match
			int fieldList[][] = new int[1][2];
			int neutrals[] = new int [1];
			fieldList[0][0] = team1Index;
			fieldList[0][1] = team2Index;
			
			neutrals[0] = 1;
			
			GameState.matchState.setFixtures(fieldList, neutrals);
			MainScreen.instance.initGame();
		}
		
		return true;
	}
	
	/**
	 * Input for phase 1: two team rows and no overs row, so ballsPerOver keeps the 20 set by
	 * buildTwoTeamSetup.
	 */
	public final boolean handleInputDual() {
		
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 1) != 0) { //up
			cursorRow--;
			while(cursorRow < 0) cursorRow += 2;
			while(cursorRow > 1) cursorRow -= 2;
		}
	
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 8) != 0) { //down
			cursorRow++;
			while(cursorRow < 0) cursorRow += 2;
			while(cursorRow > 1) cursorRow -= 2;
		}
	
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 2) != 0) { //left
			//change team and set text
			if(cursorRow == 0) {
				team1Index--;
				
				team1Index = FixedMath.clamp(team1Index, 0, 9);
				
				((TextItem)childAt(2)).setText(teamName(team1Index));
				
				this.onTick();
            }else if(cursorRow == 1) {
				team2Index--;
				team2Index = FixedMath.clamp(team2Index, 0, 9);
				
				((TextItem)childAt(4)).setText(teamName(team2Index));
				
				this.onTick();
			}
			
			
		}
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 4) != 0) { //right
				//change team and set text
			if(cursorRow == 0) {
				team1Index++;
				team1Index = FixedMath.clamp(team1Index, 0, 9);
				((TextItem)childAt(2)).setText(teamName(team1Index));
				this.onTick();
			}else if(cursorRow == 1) {
				team2Index++;
				team2Index = FixedMath.clamp(team2Index, 0, 9);
				((TextItem)childAt(4)).setText(teamName(team2Index));
				this.onTick();
			}
		} 
	

		if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 0x210) != 0) { //set all stuff & proceed to start the match
			int fieldList[][] = new int[1][2];
			int neutrals[] = new int [1];
			fieldList[0][0] = team1Index;
			fieldList[0][1] = team2Index;
			
			neutrals[0] = 1;
			
			GameState.matchState.setFixtures(fieldList, neutrals);
			MainScreen.instance.initGame();
		}

		return true;
	}

	/**
	 * Input for phase 2: rows 0 to 3 are three teams and the overs, at children 2, 4, 6 and 8.
	 */
	public final boolean handleInputQuad() {
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 1) != 0) { //up
			cursorRow--;
			while(cursorRow < 0) cursorRow += 4;
			while(cursorRow > 3) cursorRow -= 4;
		}

		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 8) != 0) { //down
			cursorRow++;
			while(cursorRow < 0) cursorRow += 4;
			while(cursorRow > 3) cursorRow -= 4;
		}

		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 2) != 0) { //left
			//change team and set text
				if(cursorRow == 0) {
					team1Index--;
					
					team1Index = FixedMath.clamp(team1Index, 0, 9);
					
					((TextItem)childAt(2)).setText(teamName(team1Index));
					
					this.onTick();
				}else if(cursorRow == 1) {
					team2Index--;
					
					team2Index = FixedMath.clamp(team2Index, 0, 9);
					
					((TextItem)childAt(4)).setText(teamName(team2Index));
					this.onTick();
				}else if(cursorRow == 2) {
					team3Index--;
					
					team3Index = FixedMath.clamp(team3Index, 0, 9);
					
					((TextItem)childAt(6)).setText(teamName(team3Index));
					this.onTick();
				}else if(cursorRow == 3) {
					overIndex--;
					overIndex = FixedMath.clamp(overIndex, 0, overValues.length-1);
					
		        	GameState.matchState.ballsPerOver = overValues[overIndex];
					((TextItem)childAt(8)).setText(GameState.matchState.ballsPerOver+"");
					
					this.onTick();
				}
		}
		
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 4) != 0) { //right
	
			//change team and set text
				if(cursorRow == 0) {
					team1Index++;
					team1Index = FixedMath.clamp(team1Index, 0, 9);
					((TextItem)childAt(2)).setText(teamName(team1Index));
					this.onTick();
				}else if(cursorRow == 1) {
					team2Index++;
					team2Index = FixedMath.clamp(team2Index, 0, 9);
					((TextItem)childAt(4)).setText(teamName(team2Index));
					this.onTick();
				}else if(cursorRow == 2) {
					team3Index++;
					team3Index = FixedMath.clamp(team3Index, 0, 9);
					((TextItem)childAt(6)).setText(teamName(team3Index));
					this.onTick();
				}else if(cursorRow == 3) {
					overIndex++;
					overIndex = FixedMath.clamp(overIndex, 0, overValues.length-1);
					
		        	GameState.matchState.ballsPerOver = overValues[overIndex];
					((TextItem)childAt(8)).setText(GameState.matchState.ballsPerOver+"");
						
					this.onTick();
			}
		}
	
		// Three fixtures, so each pair of the three chosen teams meets once.
		if((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 0x210) != 0) { //set all stuff & proceed to start the match
			int fieldList[][] = new int[3][2];
			int neutrals[] = new int [3];
			fieldList[0][0] = team1Index;
			fieldList[0][1] = team2Index;
			
			neutrals[0] = 1;
			
			fieldList[1][0] = team1Index;
			fieldList[1][1] = team3Index;
			
			neutrals[1] = 1;
			
			fieldList[2][0] = team2Index;
			fieldList[2][1] = team3Index;
			
			neutrals[2] = 1;
			
			
			GameState.matchState.setFixtures(fieldList, neutrals);
			
			MainScreen.instance.initGame();
		}
		return true;
	}
	
	/**
	 * Lock is checked before completion, so a locked challenge never shows "(COMPLETED)".
	 */
	private void refreshChallenge() {
		if(GameState.matchState.isAboveThreshold(challengeIndex)) {
			((TextItem)childAt(1)).setText(CricketMatch.challengeTitles[challengeIndex]+"(LOCKED)");
		} else if(GameState.matchState.isChallengeDone(challengeIndex)) {
			((TextItem)childAt(1)).setText(CricketMatch.challengeTitles[challengeIndex]+"(COMPLETED)");
		} else {
			((TextItem)childAt(1)).setText(CricketMatch.challengeTitles[challengeIndex]);
		}
	
		((ScrollScreen)this.childAt(2)).flow.clear();
		((ScrollScreen)this.childAt(2)).flow.appendText(GameEngine.mainFont, CricketMatch.challengeBriefs[challengeIndex]);
		((ScrollScreen)this.childAt(2)).flow.onTick();
		// Runs after the brief text is replaced, as the other text changes also do.
		this.onTick();
	}
	
	/**
	 * Left and right only; there is no cursor here.
	 */
	public final boolean handleInputChallenge() {
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 2) != 0) { //left
			challengeIndex--;
			challengeIndex = FixedMath.clamp(challengeIndex, 0, 5);

			this.refreshChallenge();
		}
		
		if ((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) & 4) != 0) { //right
			challengeIndex++;
			challengeIndex = FixedMath.clamp(challengeIndex, 0, 5);
			
			this.refreshChallenge();
		}
		// Confirm is ignored while the challenge is locked, leaving this screen in place.
		if (((((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags) &
				0x210) != 0) && !GameState.matchState.isAboveThreshold(challengeIndex)
			) {
			GameState.matchState.currentChallenge = challengeIndex;
			MainScreen.instance.initGame();
		}
		
		return true;
	}
	
	// routes key input to the handler of the current layout
	public final boolean contains(int x, int y) {
		// Returns false for a phase with no handler.
		switch(phase) {
		case 0:
			return handleInputSingle();
			
		case 1:
			return handleInputDual();
			
		case 2:
			return handleInputQuad();
		
		case 3:
			return handleInputPair();
		
		case 4:
			return handleInputChallenge();
		}
	
		return false;
	}
	
}
