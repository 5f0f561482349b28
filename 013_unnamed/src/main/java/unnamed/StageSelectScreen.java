/*
 * Runs a stage-select map with four stage slots. The level index in GameApp.selectedLevel is
 * mapped to slot coordinates, a blinking icon marks the current slot, and a marquee label and a
 * hint text follow the level. Each input pass advances the animation counters and moves a target
 * only to slots whose levelFlags entry is 0. It then writes the level back and copies the target
 * into the cursor. A confirm key sets inMenu, and a second confirm starts the level; a back key
 * clears inMenu or leaves the screen.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

/**
 * Positions are kept in unscaled layout units, and every draw call passes them through
 * Screen.scaleX or Screen.scaleY.
 */
public final class StageSelectScreen extends LayoutGroup {
	public int scrollX;
	public int selectedX, selectedY;
	/**
	 * The four slot X values all differ (60, 168, 109 and 117 with baseX 48), so the code
	 * identifies the current slot by comparing selectedX alone.
	 */
	public int slotX2, slotY2, slotX0, slotY0, slotX1, slotY1, slotX3, slotY3;
	public int targetX, targetY;
	//16.16 fixed-point copies of the target and cursor positions (sign handled before shifting)
	public int fixedTargetX = 0, fixedTargetY = 0;
	public int fixedCursorX = 0, fixedCursorY = 0;
	public boolean inMenu = false;
	public static
	String description = "";
	/**
	 * Cycles through 0..8, nine steps; the selected icon is drawn only on steps 0..4, which makes
	 * it blink.
	 */
	public int frame = 0;
	public int shakeOffset = 0;
	public int textScroll = 0;
	public int baseX, baseY;
	
	public static final
	String getLevelLabel (int level)
	{
		// Maps level 0..3 to a text id; any other level gives an empty label.
		switch (level) {
			case 0:
				return "" + TextTable.get(113) + "";
				
			case 1:
				return "" + TextTable.get(116) + "";
				
			case 2:
				return "" + TextTable.get(115) + "";
				
			case 3:
				return "" + TextTable.get(114) + "";
				
			default:
				return "";
		}
	}
	
	public static final
	String getLevelHint (int level)
	{
		// Same mapping as getLevelLabel but to the longer hint text shown under the map.
		switch (level) {
			case 0:
				return "" + TextTable.get(118) + "";
				
			case 1:
				return "" + TextTable.get(121) + "";
				
			case 2:
				return "" + TextTable.get(120) + "";
				
			case 3:
				return "" + TextTable.get(119) + "";
				
			default:
				return "";
		}
	}
	
	public StageSelectScreen () {
		super(2, true);
		
		// With baseX 48 and baseY 192 the slots are: 0 at (60,209), 1 at (168,233), 2 at (109,266)
		// and 3 at (117,192).
		baseX = 48;
		baseY = 192;
		slotX3 = baseX + 69;
		slotY3 = baseY;
		slotX0 = baseX + 12;
		slotY0 = baseY + 17;
		slotY1 = baseY + 41;
		slotY2 = baseY + 74;
		slotX1 = baseX + 120;
		slotX2 = baseX + 61;
		
		// A level outside 0..3 matches no branch, so the cursor stays at (0,0).
		if (GameApp.selectedLevel == 2) {
			selectedX = slotX2;
			selectedY = slotY2;
		} else if (GameApp.selectedLevel == 0) {
			selectedX = slotX0;
			selectedY = slotY0;
		} else if (GameApp.selectedLevel == 1) {
			selectedX = slotX1;
			selectedY = slotY1;
		} else if (GameApp.selectedLevel == 3) {
			selectedX = slotX3;
			selectedY = slotY3;
		}
		
		targetX = selectedX;
		targetY = selectedY;
		
		if (GameApp.refreshPending)
			GameApp.refresh();
	}
	
	public final
	void tick ()
	{
		super.tick();
		
		// Re-derives the cursor from the level each tick, so the level index, not the cursor,
		// holds the selection between frames.
		if (GameApp.selectedLevel == 2) {
			selectedX = slotX2;
			selectedY = slotY2;
		} else if (GameApp.selectedLevel == 0) {
			selectedX = slotX0;
			selectedY = slotY0;
		} else if (GameApp.selectedLevel == 1) {
			selectedX = slotX1;
			selectedY = slotY1;
		} else if (GameApp.selectedLevel == 3) {
			selectedX = slotX3;
			selectedY = slotY3;
		}
		// Passing the current cursor makes target equal cursor, which cancels any target not yet
		// applied.
		setTargetPosition(selectedX, selectedY);
		
		if (GameApp.refreshPending)
			GameApp.refresh();
		
		// Clears inMenu on every tick, so a value set by handleInput lasts only until the next
		// tick.
		inMenu = false;
	}
	
	public final void reset () {}
	public final
	void layoutChildren ()
	{
		super.layoutChildren();
	}
	
	public final
	void drawContent (Graphics graphics)
	{
		int i;
		
		// Moves the strip right one pixel per draw; on reaching 0 it jumps back by one frame
		// width, and the second copy drawn one width to the right hides the jump.
		if (scrollX < 0)
			++scrollX;
		else
			scrollX = -Gfx.scrollStrip.frames[0].getWidth();
		
		GameApp.mainMenu.drawBackground(graphics);
		
		graphics.setColor(0xFFFFFF);
		Gfx.scrollStrip.draw(graphics, 0, 0 + scrollX, Screen.scaleY(180));
		Gfx.scrollStrip.draw(graphics, 0, Gfx.scrollStrip.frames[0].getWidth() + scrollX, Screen.scaleY(180));
		
		// Draws the label 15 times at a spacing of its width plus 8, starting five spacings to the
		// left of textScroll, so the row covers the screen while it scrolls.
		for (i = 0; i < 15; ++i)
			Gfx.drawString(graphics, Assets.titleFont, getLevelLabel(GameApp.selectedLevel), textScroll + (Assets.titleFont.stringWidth(getLevelLabel(GameApp.selectedLevel)) + 8)*i - (Assets.titleFont.stringWidth(getLevelLabel(GameApp.selectedLevel)) + 8)*5, Screen.scaleY(12));
		
		// shakeOffset pushes the map down and decays to 0 in handleInput.
		Gfx.mapImage.draw(graphics, 0, Screen.scaleX(baseX), Screen.scaleY(baseY + shakeOffset));

		// In the active state all four icons are drawn with the selected one blinking, a badge
		// marks each stage whose flag is 1, and the cursor is drawn 12 units left of and 8 below
		// the selected slot.
		if (UiState.current == Gfx.activeState) {
			if (selectedX == slotX2) {
				if (frame >= 0 && frame < 5) {
					Gfx.iconStage2.draw(graphics, 0, Screen.scaleX(slotX2), Screen.scaleY(slotY2));
				}
			} else {
				Gfx.iconStage2.draw(graphics, 0, Screen.scaleX(slotX2), Screen.scaleY(slotY2));
			}
			if (GameApp.levelFlags[2] == 1)
				drawBadge(graphics, Screen.scaleX(slotX2), Screen.scaleY(slotY2));
	
			if (selectedX == slotX0) {
				if (frame >= 0 && frame < 5) {
					Gfx.iconStage0.draw(graphics, 0, Screen.scaleX(slotX0), Screen.scaleY(slotY0));
				}
			} else {
				Gfx.iconStage0.draw(graphics, 0, Screen.scaleX(slotX0), Screen.scaleY(slotY0));
			}
			if (GameApp.levelFlags[0] == 1)
				drawBadge(graphics, Screen.scaleX(slotX0), Screen.scaleY(slotY0));
	
			if (selectedX == slotX3) {
				if (frame >= 0 && frame < 5) {
					Gfx.iconStage3.draw(graphics, 0, Screen.scaleX(slotX3), Screen.scaleY(slotY3));
				}
			} else {
				Gfx.iconStage3.draw(graphics, 0, Screen.scaleX(slotX3), Screen.scaleY(slotY3));
			}
			if (GameApp.levelFlags[3] == 1)
				drawBadge(graphics, Screen.scaleX(slotX3), Screen.scaleY(slotY3));
	
			if (selectedX == slotX1) {
				if (frame >= 0 && frame < 5) {
					Gfx.iconStage1.draw(graphics, 0, Screen.scaleX(slotX1), Screen.scaleY(slotY1));
				}
			} else {
				Gfx.iconStage1.draw(graphics, 0, Screen.scaleX(slotX1), Screen.scaleY(slotY1));
			}
			if (GameApp.levelFlags[1] == 1)
				drawBadge(graphics, Screen.scaleX(slotX1), Screen.scaleY(slotY1));
			
			Gfx.cursor.draw(graphics, 0, Screen.scaleX(selectedX - 12), Screen.scaleY(selectedY + 8));
		} else {
			// Outside the active state only the selected icon is drawn, and it still blinks.
			if (selectedX == slotX2 && frame >= 0 && frame < 5)
				Gfx.iconStage2.draw(graphics, 0, Screen.scaleX(slotX2), Screen.scaleY(slotY2));
			if (selectedX == slotX0 && frame >= 0 && frame < 5)
				Gfx.iconStage0.draw(graphics, 0, Screen.scaleX(slotX0), Screen.scaleY(slotY0));
			if (selectedX == slotX3 && frame >= 0 && frame < 5)
				Gfx.iconStage3.draw(graphics, 0, Screen.scaleX(slotX3), Screen.scaleY(slotY3));
			if (selectedX == slotX1 && frame >= 0 && frame < 5)
				Gfx.iconStage1.draw(graphics, 0, Screen.scaleX(slotX1), Screen.scaleY(slotY1));
		}
		
		Gfx.drawOverlay(graphics, 1, 1, 0, 0xFFFFFF);
		// When the text is wider than the screen less two edge-sprite frames, it is wrapped and
		// drawn 14 pixels higher to leave room.
		if (GameApp.displayMode() < 3) {
			if (UiState.current == Gfx.activeState) {
				if (Assets.textFont.stringWidth("" + TextTable.get(271) + "") > Screen.width - (Assets.edgeSprite.frameWidth(0) << 1)) {
					String title = Gfx.wrapText("" + TextTable.get(271) + "", Screen.width - (Assets.edgeSprite.frameWidth(0) << 1));
					Gfx.drawCenteredText(graphics, Assets.textFont, title, Screen.height - 28);
				} else
					Gfx.drawCenteredLine(graphics, Assets.textFont, "" + TextTable.get(271) + "", Screen.height - 14);
			}
		}
		Gfx.drawText(graphics, Assets.textFont, buildDescription(), Screen.scaleX(8), Screen.scaleY(48));
	}
	
	public final
	void paint (Graphics graphics)
	{
		// While inMenu is set, the title screen is painted in place of the map.
		if (inMenu)
			GameApp.game.paintTitle(graphics);
		else
			drawContent(graphics);
	}
	
	public static final
	String getCurrentLevelLabel ()
	{
		return getLevelLabel(GameApp.selectedLevel);
	}
	
	public static final
	String buildDescription ()
	{
		String label;
		// Caches the wrapped hint in the static description, rebuilt on every draw for the current
		// level.
		description = Gfx.wrapText( (label = getLevelHint(GameApp.selectedLevel)), Screen.width - 8 );
		return description;
	}
	
	private static
	void drawBadge (Graphics g, int x, int y) {
		// Draws a red box 6 pixels left of the slot, 4 pixels wider than the badge text, with the
		// text inset by 2.
		g.setColor(0xBB0000);
		g.fillRect(x - 6, y,
		           Assets.textFont.stringWidth("" + TextTable.get(117) + "") + 4,
		           Assets.textFont.height());
		Gfx.drawString(g, Assets.textFont, "" + TextTable.get(117) + "", x - 4, y);
	}
	
	public final
	void handleInput ()
	{
		// textScroll climbs by a scaled 2 per pass until it reaches five label spacings, then
		// restarts at minus that amount, which keeps the marquee looping.
		if (textScroll < Screen.scaleX( (Assets.titleFont.stringWidth( getLevelLabel(GameApp.selectedLevel) ) + 8)*5 ))
			textScroll += Screen.scaleX(2);
		else
			textScroll = 0 - Screen.scaleX( (Assets.titleFont.stringWidth( getLevelLabel(GameApp.selectedLevel) ) + 8)*5 );
		
		if (frame < 8)
			++frame;
		else
			frame = 0;
		
		// Drops the offset by a sixteenth of the screen height per pass; an overshoot below 0 is
		// clamped on the next pass.
		if (shakeOffset > 0)
			shakeOffset -= Screen.height >> 4;
		else if (shakeOffset < 0)
			shakeOffset = 0;
		
		// Key 2 goes to slot 0 from slots 2 and 3; from slot 1 it goes to slot 3, or to slot 0
		// when slot 3 is flagged.
		if (Keys.pressed(2) && UiState.current == Gfx.activeState) {
			// Returning here also skips the level write-back and the cursor copy at the end.
			if (inMenu) return;
			
			if (selectedX == slotX2)
				if (GameApp.levelFlags[0] == 0)
					setTargetPosition(slotX0, slotY0);
			if (selectedX == slotX1) {
				if (GameApp.levelFlags[3] == 0)
					setTargetPosition(slotX3, slotY3);
				if (GameApp.levelFlags[3] == 1 && GameApp.levelFlags[0] == 0)
					setTargetPosition(slotX0, slotY0);
			} else if (selectedX == slotX3)
				if (GameApp.levelFlags[0] == 0)
					setTargetPosition(slotX0, slotY0);
		} else if (Keys.pressed(4) && UiState.current == Gfx.activeState) {
			if (inMenu) return;
				
			// Key 4 goes to slot 1 from slots 2 and 3; from slot 0 it goes to slot 3, or to slot 1
			// when slot 3 is flagged.
			if (selectedX == slotX2) {
				if (GameApp.levelFlags[1] == 0)
					setTargetPosition(slotX1, slotY1);
			} else if (selectedX == slotX0) {
				if (GameApp.levelFlags[3] == 0)
					setTargetPosition(slotX3, slotY3);
				if (GameApp.levelFlags[3] == 1 && GameApp.levelFlags[1] == 0)
					setTargetPosition(slotX1, slotY1);
			} else if (selectedX == slotX3)
				if (GameApp.levelFlags[1] == 0)
					setTargetPosition(slotX1, slotY1);
		} else if (Keys.pressed(1) && UiState.current == Gfx.activeState) {
			if (inMenu) return;
			
			// Key 1 goes to slot 3 from any other slot when slot 3 is not flagged.
			if (selectedX == slotX2)
				if (GameApp.levelFlags[3] == 0)
					setTargetPosition(slotX3, slotY3);
			if (selectedX == slotX1)
				if (GameApp.levelFlags[3] == 0)
					setTargetPosition(slotX3, slotY3);
			if (selectedX == slotX0)
				if (GameApp.levelFlags[3] == 0)
					setTargetPosition(slotX3, slotY3);
		} else if (Keys.pressed(8) && UiState.current == Gfx.activeState) {
			if (inMenu) return;
			
			// Key 8 goes to slot 2 from any other slot when slot 2 is not flagged.
			if (selectedX == slotX3)
				if (GameApp.levelFlags[2] == 0)
					setTargetPosition(slotX2, slotY2);
			
			if (selectedX == slotX1)
				if (GameApp.levelFlags[2] == 0)
					setTargetPosition(slotX2, slotY2);
			
			if (selectedX == slotX0)
				if (GameApp.levelFlags[2] == 0)
					setTargetPosition(slotX2, slotY2);
		}
		
		// Uses the cursor from before the copy below, so a move chosen in this pass changes
		// selectedLevel only on the next pass.
		if (selectedX == slotX2 && GameApp.levelFlags[2] == 0)
			GameApp.selectedLevel = 2;
		if (selectedX == slotX0 && GameApp.levelFlags[0] == 0)
			GameApp.selectedLevel = 0;
		if (selectedX == slotX1 && GameApp.levelFlags[1] == 0)
			GameApp.selectedLevel = 1;
		if (selectedX == slotX3 && GameApp.levelFlags[3] == 0)
			GameApp.selectedLevel = 3;
		
		if (Keys.pressed(16) || Keys.pressed(0x8000)) {
			// The first confirm only sets inMenu; the second clears the intro timer, shake and
			// input, suspends, switches to state 2 and starts the selected level.
			if (inMenu) {
				GameApp.game.introTimer = 0;
				shakeOffset = 0;
				GameApp.game.clearInput();
				Application.suspendGame();
				GameApp.setState(2);
				GameApp.levelStarting = true;
				GameApp.game.startLevel(false, GameApp.selectedLevel);
				inMenu = false;
			} else
				inMenu = true;
		} else if (Keys.pressed(0x10000))
			if (inMenu)
				inMenu = false;
			else if (GameApp.slotData[GameApp.slotIndices[0]] > 0) {
				// Goes to the slot menu only when the entry at slotIndices[0] is positive,
				// otherwise back to the main menu.
				GameApp.slotMenu.prepare();
				GameApp.setScreen(GameApp.slotMenu);
			} else
				GameApp.setScreen(GameApp.mainMenu);
		
		//the cursor jumps to the chosen target
		selectedX = targetX;
		selectedY = targetY;
	}
	
	private
	void setTargetPosition (int newX, int newY) {
		// Also records the cursor as it was before the move, so the fixed-point fields hold both
		// ends of the step.
		targetX = newX;
		targetY = newY;
		// For example a target X of 117 becomes 117 << 16 = 7667712, and -3 becomes -(3 << 16) =
		// -196608.
		fixedTargetX = (targetX < 0) ?
		               -((-targetX) << 16) :
		               (targetX << 16);
		fixedTargetY = (targetY < 0) ?
		               -((-targetY) << 16) :
		               (targetY << 16);
		fixedCursorX = (selectedX < 0) ?
		               -((-selectedX) << 16) :
		               (selectedX << 16);
		fixedCursorY = (selectedY < 0) ?
		               -((-selectedY) << 16) :
		               (selectedY << 16);
	}
}
